package com.taldarel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.taldarel.support.FileHelper;
import com.taldarel.support.GridViewImageAdapter;
import com.taldarel.support.Helper;

/**
 * One progress photo at the screen's size: from its file when the device holds it, else from its
 * url.
 */
public class ProgressPhotoFullscreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_photo_fullscreen_layout);
		ImageView image = (ImageView) findViewById(R.id.fullscreenImage);
		String filePath = getIntent().getStringExtra("filepath");
		if (new FileHelper(this).fileExists(filePath)) {
			int width = new Helper(this).getScreenWidth();
			image.setImageBitmap(GridViewImageAdapter.decodeFile(filePath, width, width));
		} else {
			Ion.with(this).load(getIntent().getStringExtra("url")).withBitmap()
					.placeholder(R.drawable.thumbnail_placeholder).intoImageView(image);
		}
	}
}
