/*
 * Opens the address in extra "url" in a WebView created in code as the whole content view, with
 * JavaScript enabled; the WebView is destroyed when the activity is.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;

/** Plays a micro-course: the page at extra "url" in a WebView. */
public class WeikeDetailActivity extends Activity {

	private static final String TAG = "WeikeDetailActivity";
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// The action bar is set up before setContentView and does not depend on the content.
		initCustomActionBar();

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links load inside this WebView instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String url = getIntent().getStringExtra("url");
		Log.d(TAG, "微课地址: " + url);
		webView.loadUrl(url);
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		((TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title)).setText(R.string.weike);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy, so its resources are released along with the activity.
		webView.destroy();
		super.onDestroy();
	}
}
