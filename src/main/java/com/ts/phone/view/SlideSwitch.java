/*
 * Two-state switch drawn as a rounded track, themeColor when open and light gray when closed, with
 * a white knob at the right end when open and the left end when closed. Its color, start state and
 * shape come from the slideswitch styleable. Releasing a touch goes through performClick, which
 * flips the state, redraws, and tells the listener about the new state.
 */
package com.ts.phone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ts.phone.R;

/**
 * 滑动开关：点击切换开/关，并通知SlideListener
 */
public class SlideSwitch extends View {
	public static final int SHAPE_RECT = 1;
	public static final int SHAPE_CIRCLE = 2;

	private boolean isOpen;
	private int themeColor;
	private int shape;
	private SlideListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public interface SlideListener {
		void open();

		void close();
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slideswitch);
		themeColor = a.getColor(R.styleable.slideswitch_themeColor, Color.parseColor("#ff00ee00"));
		isOpen = a.getBoolean(R.styleable.slideswitch_isOpen, false);
		shape = a.getInt(R.styleable.slideswitch_shape, SHAPE_RECT);
		a.recycle();
		setClickable(true);
	}

	public void setState(boolean isOpen) {
		this.isOpen = isOpen;
		invalidate();
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only ACTION_UP toggles, wherever it lands; returning true for every event keeps the
			// gesture on this view so the release arrives.
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// Any OnClickListener runs here, before the flip, so it still sees the old state.
		boolean handled = super.performClick();
		// setState alone never calls the listener, so setting the state from code stays silent.
		setState(!isOpen);
		if (listener != null) {
			if (isOpen) {
				listener.open();
			} else {
				listener.close();
			}
		}
		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// SHAPE_CIRCLE uses half the height as corner radius for fully rounded ends; any other
		// shape gets a 4px corner.
		float r = shape == SHAPE_CIRCLE ? h / 2f : 4;
		paint.setColor(isOpen ? themeColor : Color.LTGRAY);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob is a square of side h - 4, inset 2px: with w=100 and h=40 it spans x 2 to 38
		// closed and 62 to 98 open.
		float left = isOpen ? w - h + 2 : 2;
		rect.set(left, 2, left + h - 4, h - 2);
		canvas.drawRoundRect(rect, r, r, paint);
	}
}
