/*
 * Horizontal row bound to an HListActivity: a touch makes it the activity's mTouchView, and that
 * row alone hands its scroll changes to the activity instead of running the default handling.
 */
package com.ts.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.ts.phone.activity.HListActivity;

/**
 * 成绩表中随表头一起左右滚动的行：触摸时成为当前滚动的view，滚动时带动其它行
 */
public class CHScrollView extends HorizontalScrollView {

	private HListActivity activity;

	public CHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Any other context type throws ClassCastException while the view is built.
		activity = (HListActivity) context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 记录当前触摸的view
		activity.mTouchView = this;
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// 只有当前触摸的view才带动其它行滚动
		if (activity.mTouchView == this) {
			activity.onScrollChanged(l, t, oldl, oldt);
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
