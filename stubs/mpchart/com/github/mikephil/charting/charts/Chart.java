/*
 * Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.charts.Chart): the common part of the chart
 * views. It keeps the settings and the data given to it (no full renderer: the subclasses draw plain bars or
 * slices). Selecting an entry: highlightValue(xIndex, dataSetIndex) or highlightValues(Highlight[]) reports
 * the entry to the OnChartValueSelectedListener (onValueSelected) and refreshes the MarkerView;
 * highlightValues(null), or an index with no entry, reports onNothingSelected. A tap on a chart selects the
 * entry under it (see getIndexAt).
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

	protected T mData;
	protected String mDescription = "Description";
	protected String mNoDataText = "No chart data available.";
	protected final Legend mLegend = new Legend();
	protected MarkerView mMarkerView;
	protected boolean mHighlightEnabled = true;
	protected Highlight[] mIndicesToHighlight;
	/** The drawn part of the values (0..1) while animating. */
	protected float mPhaseY = 1f;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnChartValueSelectedListener mSelectionListener;
	private float mDragDecelerationFrictionCoef = 0.9f;

	public Chart(Context context) {
		super(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Chart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setData(T data) {
		mData = data;
		mIndicesToHighlight = null;
		invalidate();
	}

	/** Removes the data: the no-data text is drawn and a tap selects nothing. */
	public void clear() {
		setData(null);
	}

	public T getData() {
		return mData;
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setMarkerView(MarkerView v) {
		mMarkerView = v;
	}

	/** Whether the selected entry is drawn highlighted (selecting still reports to the listener). */
	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
	}

	public void setDragDecelerationFrictionCoef(float coef) {
		mDragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		mSelectionListener = l;
	}

	public void highlightValue(int xIndex, int dataSetIndex) {
		highlightValues(new Highlight[] { new Highlight(xIndex, dataSetIndex) });
	}

	public void highlightValues(Highlight[] highs) {
		Highlight h = highs == null || highs.length == 0 ? null : highs[0];
		Entry e = null;
		if (h != null && mData != null && mData.getDataSetByIndex(h.getDataSetIndex()) != null) {
			e = mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
		}
		mIndicesToHighlight = e == null ? null : highs;
		invalidate();
		if (e != null && mMarkerView != null) {
			mMarkerView.refreshContent(e, h);
		}
		if (mSelectionListener != null) {
			if (e == null) {
				mSelectionListener.onNothingSelected();
			} else {
				mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
			}
		}
	}

	/** Whether the entry at the x index is selected and drawn highlighted. */
	protected boolean isHighlighted(int xIndex) {
		return mHighlightEnabled && mIndicesToHighlight != null && mIndicesToHighlight[0].getXIndex() == xIndex;
	}

	/** Sets the paint for drawing values: the data's text size and typeface. */
	protected void setValuePaint() {
		mPaint.setColor(0xFF000000);
		mPaint.setTextSize(mData.getValueTextSize() * getResources().getDisplayMetrics().density);
		mPaint.setTypeface(mData.getValueTypeface());
	}

	/** The x index drawn at the point (x, y) of this view, or -1. */
	protected abstract int getIndexAt(float x, float y);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData == null) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int index = getIndexAt(event.getX(), event.getY());
			if (index < 0) {
				highlightValues(null);
			} else {
				highlightValue(index, 0);
			}
		}
		return true;
	}

	public void animateY(int durationMillis) {
		animateY(durationMillis, Easing.EasingOption.Linear);
	}

	public void animateY(int durationMillis, final Easing.EasingOption easing) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseY = easing.getInterpolation((Float) animation.getAnimatedValue());
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
		if (mData == null) {
			mPaint.setColor(0xFF000000);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
			return;
		}
		drawData(canvas);
		if (mDescription != null && mDescription.length() > 0) {
			mPaint.setColor(0xFF000000);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mDescription, getWidth() - 10f, getHeight() - 10f, mPaint);
		}
		if (mMarkerView != null && mIndicesToHighlight != null) {
			float[] pos = getMarkerPosition(mIndicesToHighlight[0]);
			mMarkerView.draw(canvas, pos[0], pos[1]);
		}
	}

	protected abstract void drawData(Canvas canvas);

	/** Where the marker of the given highlight points to. */
	protected abstract float[] getMarkerPosition(Highlight h);

	/** The text drawn for a value, through the data's formatter if it has one. */
	protected String formatValue(float value) {
		return mData.getValueFormatter() == null ? String.valueOf(value)
				: mData.getValueFormatter().getFormattedValue(value);
	}
}
