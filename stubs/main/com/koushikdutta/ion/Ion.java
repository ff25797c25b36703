/*
 * Stand-in for Ion (com.koushikdutta.ion is not served here): only the chain the app calls,
 * Ion.with(context).load(url).withBitmap().placeholder(resId).intoImageView(imageView), handing
 * the loading on to Universal Image Loader, which is served and does that work.
 */
package com.koushikdutta.ion;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Ion {

	private String url;
	private int placeholder;

	public static Ion with(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return new Ion();
	}

	public Ion load(String url) {
		this.url = url;
		return this;
	}

	public Ion withBitmap() {
		return this;
	}

	public Ion placeholder(int resId) {
		placeholder = resId;
		return this;
	}

	public void intoImageView(ImageView imageView) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder).showImageOnFail(placeholder).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
