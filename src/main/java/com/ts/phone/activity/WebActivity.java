package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.impl.WebAppInterface;

/**
 * 网页显示（学期档案、监考汇总等），地址由extra "url"传入
 */
public class WebActivity extends Activity {
	private static final String TAG = "WebActivity";
	private WebView webView;
	private TextView titleTv;
	// 当前页面在传入地址的站点内,只有这时页面才能调用Android接口
	private volatile boolean onSite = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		MyApplication.getInstance().addActivity(this);
		initCustomActionBar();

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebAppInterface(this) {
			@Override
			@JavascriptInterface
			public void showToast(String toast) {
				// Pages off the starting site get no toast.
				if (onSite) super.showToast(toast);
			}
		}, "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只在传入地址的站点内浏览,其它站点交给浏览器打开,不能调用Android接口
				if (isSite(url)) {
					// Returning false lets the WebView load the link itself.
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// 没有应用能打开这个地址
				}
				// Returning true means the WebView never loads an off-site link, even when no app
				// can open it.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 表单提交等不经shouldOverrideUrlLoading也会到其它站点,那里的页面不能调用Android接口
				onSite = isSite(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				titleTv.setText(view.getTitle());
			}
		});
		String url = getIntent().getStringExtra("url");
		Log.d(TAG, "url:" + url);
		webView.loadUrl(url);
	}

	/** url与传入地址同一站点(协议、主机和端口都相同) */
	private boolean isSite(String url) {
		// The start is always re-read from the extra. Encoded authority includes the port, so an
		// explicit default port differs from an omitted one.
		Uri start = Uri.parse(getIntent().getStringExtra("url")), to = Uri.parse(url);
		// A relative or scheme-less url has a null scheme and counts as off-site.
		return to.getScheme() != null && to.getScheme().equals(start.getScheme())
				&& to.getEncodedAuthority() != null && to.getEncodedAuthority().equals(start.getEncodedAuthority());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history before closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
