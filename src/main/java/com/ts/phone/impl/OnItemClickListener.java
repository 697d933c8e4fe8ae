/*
 * Callback that reports a clicked item together with its position in the list.
 */
package com.ts.phone.impl;

public interface OnItemClickListener {
	public void onItemClick(Object item, int position);
}
