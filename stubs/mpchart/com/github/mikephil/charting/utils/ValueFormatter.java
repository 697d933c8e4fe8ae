/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.utils.ValueFormatter): turns a drawn value into text. */
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

	String getFormattedValue(float value);
}
