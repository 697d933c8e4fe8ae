/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.utils.ColorTemplate): ready-made colour sets. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	/**
	 * These colours differ from the library's sets of the same names.
	 */
	public static final int[] LIBERTY_COLORS = {
			Color.rgb(205, 228, 230), Color.rgb(150, 200, 205), Color.rgb(112, 175, 180),
			Color.rgb(60, 140, 150), Color.rgb(30, 100, 110) };
	public static final int[] JOYFUL_COLORS = {
			Color.rgb(220, 70, 110), Color.rgb(250, 150, 30), Color.rgb(245, 210, 60),
			Color.rgb(110, 180, 90), Color.rgb(50, 140, 200) };
	public static final int[] PASTEL_COLORS = {
			Color.rgb(70, 90, 150), Color.rgb(140, 110, 170), Color.rgb(190, 140, 170),
			Color.rgb(230, 180, 170), Color.rgb(180, 200, 160) };
	public static final int[] COLORFUL_COLORS = {
			Color.rgb(190, 40, 50), Color.rgb(240, 130, 0), Color.rgb(240, 200, 20),
			Color.rgb(90, 160, 50), Color.rgb(40, 90, 170) };
	public static final int[] VORDIPLOM_COLORS = {
			Color.rgb(190, 250, 150), Color.rgb(255, 245, 150), Color.rgb(255, 210, 140),
			Color.rgb(145, 225, 250), Color.rgb(255, 150, 170) };

	/** The Android "holo" blue. */
	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}
