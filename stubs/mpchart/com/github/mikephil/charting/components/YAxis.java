/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.components.YAxis): a value axis that can be hidden. */
package com.github.mikephil.charting.components;

public class YAxis {

	private boolean mEnabled = true;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
