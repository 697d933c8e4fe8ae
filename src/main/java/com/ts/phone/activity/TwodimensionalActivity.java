/*
 * Shows a single image loaded from extra "url", with extra "title" as the action bar title. Both
 * extras are read before initCustomActionBar, which needs the title, and the image is loaded
 * through the shared ImageLoader with memory and disk caching.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ts.phone.MyApplication;
import com.ts.phone.R;

/**
 * 显示二维码图片(extras: url 图片地址, title 标题)
 */
public class TwodimensionalActivity extends Activity {
	private static final String TAG = "TwodimensionalActivity";
	private ImageView twoDimensionalIv;
	private String url;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_dimensional);
		MyApplication.getInstance().addActivity(this);
		url = getIntent().getStringExtra("url");
		// Must be read before initCustomActionBar, which puts it in the title bar; a missing extra
		// leaves title null.
		title = getIntent().getStringExtra("title");
		Log.d(TAG, "url:" + url);
		initCustomActionBar();

		twoDimensionalIv = (ImageView) findViewById(R.id.two_dimensional_iv);
		// A placeholder shows while loading and a failure picture on error; no image for an empty
		// address is set.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tr_onloading)
				.showImageOnFail(R.drawable.tr_load_fail)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, twoDimensionalIv, options);
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		// Uses the title read from the intent in onCreate.
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
