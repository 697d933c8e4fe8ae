/*
 * Letter index bar that splits its height into equal slots, one per entry of b, and draws each
 * letter centered in its slot. Touches map their y position to a slot; entering a new slot calls
 * the listener and shows the letter in the optional mTextDialog view, and release or cancel clears
 * the highlight and hides that view.
 */
package com.ts.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧A-Z字母索引条
 */
public class SideBar extends View {
	private static String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Highlighted slot, -1 for none; comparing against it keeps moves within one slot from calling
	 * the listener again.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float singleHeight = (float) getHeight() / b.length;
		// Letters fill 80% of a slot, capped at 14sp: a 540px bar gives 20px slots and 16px text,
		// unless 14sp is smaller on that screen.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < b.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.DKGRAY);
			float x = width / 2f - paint.measureText(b[i]) / 2;
			// Each baseline sits a fifth of a slot above the slot's bottom edge.
			canvas.drawText(b[i], x, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// At y=100 in a 540px bar, (int)(100 / 540 * 27) = 5, which is "F"; touches well outside
		// the bar give out-of-range slots that the check below ignores.
		int c = (int) (event.getY() / getHeight() * b.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.INVISIBLE);
		} else {
			setBackgroundColor(0x30000000);
			if (c != choose && c >= 0 && c < b.length) {
				if (onTouchingLetterChangedListener != null)
					onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
				if (mTextDialog != null) {
					mTextDialog.setText(b[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
			}
		}
		invalidate();
		// Consuming every event keeps the rest of the gesture coming to the bar even when the
		// finger leaves it.
		return true;
	}
}
