/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.data.PieData): the data of a pie chart. */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData extends ChartData<PieDataSet> {

	public PieData(List<String> xVals, PieDataSet dataSet) {
		super(xVals, dataSet);
	}

	public PieDataSet getDataSet() {
		return getDataSetByIndex(0);
	}
}
