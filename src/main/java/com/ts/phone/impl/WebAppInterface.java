package com.ts.phone.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
	Context mContext;

	/** Instantiate the interface and set the context */
	public WebAppInterface(Context c) {
		mContext = c;

	}

	/**
	 * Show a short toast with the given text
	 */
	@JavascriptInterface
	public void showToast(String toast) {
		// Only methods marked @JavascriptInterface can be called from page script, and the toast
		// text comes from the page.
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
}
