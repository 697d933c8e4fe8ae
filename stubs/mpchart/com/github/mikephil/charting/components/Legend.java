/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.components.Legend): where and how the legend is drawn. */
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendPosition {
		BELOW_CHART_LEFT, RIGHT_OF_CHART
	}

	public enum LegendForm {
		SQUARE, CIRCLE
	}

	private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
	private LegendForm mForm = LegendForm.SQUARE;
	private float mXEntrySpace = 6f;
	private float mYEntrySpace = 0f;
	private float mYOffset = 5f;

	public void setPosition(LegendPosition position) {
		mPosition = position;
	}

	public void setForm(LegendForm form) {
		mForm = form;
	}

	public void setXEntrySpace(float space) {
		mXEntrySpace = space;
	}

	public void setYEntrySpace(float space) {
		mYEntrySpace = space;
	}

	public void setYOffset(float offset) {
		mYOffset = offset;
	}
}
