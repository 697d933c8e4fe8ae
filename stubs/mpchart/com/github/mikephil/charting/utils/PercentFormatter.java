/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.utils.PercentFormatter): a value as "12.5 %". */
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public class PercentFormatter implements ValueFormatter {

	private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

	@Override
	public String getFormattedValue(float value) {
		return mFormat.format(value) + " %";
	}
}
