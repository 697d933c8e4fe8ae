/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.data.BarData): the data of a bar chart. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

	public BarData(List<String> xVals, BarDataSet dataSet) {
		super(xVals, dataSet);
	}
}
