/*
 * Callback fired on dismissal, passing the dismissed object untyped.
 */
package com.ts.phone.impl;

public interface OnDismissListener {
	public void onDismiss(Object object);
}
