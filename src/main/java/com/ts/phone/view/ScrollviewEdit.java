/*
 * ScrollView meant to sit inside another: while a gesture is under way it keeps parentScrollView,
 * which the caller must set, from taking the touches.
 */
package com.ts.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 内层ScrollView：触摸时不让外层parentScrollView拦截滑动
 */
public class ScrollviewEdit extends ScrollView {
	public ScrollView parentScrollView;

	public ScrollviewEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (parentScrollView != null) {
			int action = ev.getActionMasked();
			// Sent on every event, so each new gesture blocks the parent again and ACTION_UP or
			// ACTION_CANCEL releases it.
			parentScrollView.requestDisallowInterceptTouchEvent(
					action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
