/*
 * Shows a photo full screen in a bare ImageView built in code, with the URL taken from the extra
 * com.garvilin.music.photourl; any tap on the image closes the screen.
 */
package com.garvilin.music.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看头像大图，点击关闭
 */
public class ShowPhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The image loads asynchronously through Universal Image Loader, which must be configured
		// before this call.
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("com.garvilin.music.photourl"), imageView);
	}
}
