/*
 * Small red badge with white text that starts hidden and overlays the top-right corner of a target
 * view; show and hide change only its visibility, and its text is set through the TextView
 * methods.
 */
package com.ts.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 显示在目标View右上角的小标记
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setTextSize(12);
		setGravity(Gravity.CENTER);
		// 4dp of horizontal padding in pixels; at density 2.0 that is 8px.
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);
		// With a null target or one lacking a ViewGroup parent, the badge is attached nowhere and
		// the caller must add it.
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) target.getParent();
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target must leave its parent first, since a view may have only one parent; the
			// FrameLayout then takes its index and layout params.
			group.removeView(target);
			FrameLayout container = new FrameLayout(context);
			group.addView(container, index, lp);
			container.addView(target);
			container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
