/*
 * Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.charts.PieChart): draws the data set as plain
 * slices (sizes relative to the sum of the values, from the rotation angle) with a hole and the centre text.
 * A tap on a slice selects it (see Chart).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {

	private boolean mUsePercentValues = false;
	private boolean mDrawHole = true;
	private boolean mHoleTransparent = false;
	private int mTransparentCircleColor = 0xFFFFFFFF;
	private int mTransparentCircleAlpha = 100;
	private float mHoleRadiusPercent = 50f;
	private float mTransparentCircleRadiusPercent = 55f;
	private boolean mDrawCenterText = true;
	private String mCenterText = "";
	private Typeface mCenterTextTypeface;
	private float mRotationAngle = 270f;
	/**
	 * This flag is stored but never read in this stub, so a drag never turns the pie;
	 * MPAndroidChart rotates the pie by touch while rotation is enabled.
	 */
	private boolean mRotationEnabled = true;

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Whether the slices' values are drawn as their percentage of the sum. */
	public void setUsePercentValues(boolean enabled) {
		mUsePercentValues = enabled;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		mDrawHole = enabled;
	}

	public void setHoleColorTransparent(boolean enabled) {
		mHoleTransparent = enabled;
	}

	public void setTransparentCircleColor(int color) {
		mTransparentCircleColor = color;
	}

	public void setTransparentCircleAlpha(int alpha) {
		mTransparentCircleAlpha = alpha;
	}

	public void setHoleRadius(float percent) {
		mHoleRadiusPercent = percent;
	}

	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadiusPercent = percent;
	}

	public void setDrawCenterText(boolean enabled) {
		mDrawCenterText = enabled;
	}

	public void setCenterText(String text) {
		mCenterText = text == null ? "" : text;
	}

	public String getCenterText() {
		return mCenterText;
	}

	public void setCenterTextTypeface(Typeface t) {
		mCenterTextTypeface = t;
	}

	public void setRotationAngle(float angle) {
		mRotationAngle = angle;
	}

	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
	}

	/** The sweep of each slice in degrees. */
	private float[] sweeps(PieDataSet set) {
		float[] sweeps = new float[set.getEntryCount()];
		float sum = set.getYValueSum();
		for (int i = 0; i < sweeps.length; i++) {
			sweeps[i] = sum <= 0f ? 0f : Math.abs(set.getYVals().get(i).getVal()) / sum * 360f * mPhaseY;
		}
		return sweeps;
	}

	@Override
	protected int getIndexAt(float x, float y) {
		PieDataSet set = mData.getDataSet();
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		if (set == null || dist > radius() || (mDrawHole && dist < radius() * mHoleRadiusPercent / 100f)) {
			return -1;
		}
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		angle = ((angle - mRotationAngle) % 360f + 360f) % 360f;
		float[] sweeps = sweeps(set);
		float start = 0f;
		for (int i = 0; i < sweeps.length; i++) {
			if (angle < start + sweeps[i]) {
				return set.getYVals().get(i).getXIndex();
			}
			start += sweeps[i];
		}
		return -1;
	}

	@Override
	protected void drawData(Canvas canvas) {
		PieDataSet set = mData.getDataSet();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = radius();
		if (set != null) {
			RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
			float[] sweeps = sweeps(set);
			float sum = set.getYValueSum();
			float start = mRotationAngle;
			mPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < sweeps.length; i++) {
				double mid = Math.toRadians(start + sweeps[i] / 2f);
				RectF o = new RectF(oval);
				if (isHighlighted(set.getYVals().get(i).getXIndex())) {
					o.offset((float) Math.cos(mid) * set.getSelectionShift(), (float) Math.sin(mid) * set.getSelectionShift());
				}
				mPaint.setColor(set.getColor(i));
				canvas.drawArc(o, start, Math.max(0f, sweeps[i] - set.getSliceSpace()), true, mPaint);
				if (set.isDrawValuesEnabled()) {
					float val = set.getYVals().get(i).getVal();
					setValuePaint();
					canvas.drawText(formatValue(mUsePercentValues && sum > 0f ? val / sum * 100f : val),
							cx + (float) Math.cos(mid) * r * 0.8f, cy + (float) Math.sin(mid) * r * 0.8f, mPaint);
					mPaint.setTypeface(null);
				}
				start += sweeps[i];
			}
		}
		if (mDrawHole) {
			mPaint.setColor(mTransparentCircleColor);
			mPaint.setAlpha(mTransparentCircleAlpha);
			canvas.drawCircle(cx, cy, r * mTransparentCircleRadiusPercent / 100f, mPaint);
			mPaint.setColor(mHoleTransparent ? 0x00000000 : 0xFFFFFFFF);
			canvas.drawCircle(cx, cy, r * mHoleRadiusPercent / 100f, mPaint);
		}
		if (mDrawCenterText) {
			mPaint.setColor(0xFF000000);
			mPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
			mPaint.setTypeface(mCenterTextTypeface);
			String[] lines = mCenterText.split("\n");
			for (int i = 0; i < lines.length; i++) {
				canvas.drawText(lines[i], cx, cy + (i - (lines.length - 1) / 2f) * mPaint.getTextSize() * 1.2f, mPaint);
			}
			mPaint.setTypeface(null);
		}
	}

	@Override
	protected float[] getMarkerPosition(Highlight h) {
		// In this stub the marker always points at the view's centre; MPAndroidChart places it
		// within the selected slice.
		return new float[] { getWidth() / 2f, getHeight() / 2f };
	}
}
