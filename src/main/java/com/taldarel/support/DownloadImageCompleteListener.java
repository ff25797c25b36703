package com.taldarel.support;

/**
 * Told on the main thread when FileHelper.asynchDownloadImage has saved its image.
 */
public interface DownloadImageCompleteListener {
	void onComplete();
}
