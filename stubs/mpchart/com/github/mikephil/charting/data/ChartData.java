/*
 * Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.data.ChartData): the x labels and the data
 * sets of a chart, with the formatting of the drawn values.
 */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

	private final List<String> mXVals;
	private final List<T> mDataSets = new ArrayList<T>();
	private ValueFormatter mValueFormatter;
	private float mValueTextSize = 10f;
	private Typeface mValueTypeface;

	public ChartData(List<String> xVals, T dataSet) {
		mXVals = xVals == null ? new ArrayList<String>() : xVals;
		if (dataSet != null) {
			mDataSets.add(dataSet);
		}
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public int getXValCount() {
		return mXVals.size();
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
	}

	public float getYMax() {
		// Because the search starts from 0, this stub never gives a maximum below 0;
		// MPAndroidChart gives the data sets' true maximum, which is negative when every value is.
		float max = 0f;
		for (T set : mDataSets) {
			max = Math.max(max, set.getYMax());
		}
		return max;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return mValueFormatter;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public void setValueTypeface(Typeface tf) {
		mValueTypeface = tf;
	}

	public Typeface getValueTypeface() {
		return mValueTypeface;
	}
}
