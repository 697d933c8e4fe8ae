/*
 * Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.charts.BarChart): draws the first data set
 * as plain bars, one slot of the width per x value, heights relative to the largest value, with the values
 * above them. A tap in a bar's slot selects that bar (see Chart).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class BarChart extends Chart<BarData> {

	/**
	 * In this stub nothing draws this axis, so settings made on it have no effect; MPAndroidChart
	 * renders the right axis of a bar chart from these settings.
	 */
	private final YAxis mAxisRight = new YAxis();
	private boolean mDrawGridBackground = true;
	private boolean mDrawBarShadow = false;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawBarShadow(boolean enabled) {
		mDrawBarShadow = enabled;
	}

	private float slotWidth() {
		return mData.getXValCount() == 0 ? 0f : (float) getWidth() / mData.getXValCount();
	}

	private float textSpace() {
		return 20f * getResources().getDisplayMetrics().density;
	}

	private float barTop(BarEntry e, float max) {
		float h = getHeight() - textSpace();
		return getHeight() - (max <= 0f ? 0f : h * e.getVal() / max * mPhaseY);
	}

	@Override
	protected int getIndexAt(float x, float y) {
		float slot = slotWidth();
		if (slot <= 0f || x < 0f) {
			return -1;
		}
		int index = (int) (x / slot);
		return index < mData.getXValCount() ? index : -1;
	}

	@Override
	protected void drawData(Canvas canvas) {
		if (mDrawGridBackground) {
			canvas.drawColor(0xFFF0F0F0);
		}
		BarDataSet set = mData.getDataSetByIndex(0);
		if (set == null) {
			return;
		}
		float slot = slotWidth();
		float max = mData.getYMax();
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < set.getEntryCount(); i++) {
			BarEntry e = set.getYVals().get(i);
			float left = e.getXIndex() * slot + slot * 0.1f;
			float right = left + slot * 0.8f;
			if (mDrawBarShadow) {
				mPaint.setColor(0xFFD7D7D7);
				canvas.drawRect(left, textSpace(), right, getHeight(), mPaint);
			}
			mPaint.setColor(set.getColor(i));
			if (isHighlighted(e.getXIndex())) {
				mPaint.setAlpha(120);
			}
			float top = barTop(e, max);
			canvas.drawRect(left, top, right, getHeight(), mPaint);
			if (set.isDrawValuesEnabled()) {
				setValuePaint();
				canvas.drawText(formatValue(e.getVal()), (left + right) / 2f, top - 4f, mPaint);
			}
		}
	}

	@Override
	protected float[] getMarkerPosition(Highlight h) {
		BarEntry e = mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
		float slot = slotWidth();
		return new float[] { h.getXIndex() * slot + slot / 2f, barTop(e, mData.getYMax()) };
	}
}
