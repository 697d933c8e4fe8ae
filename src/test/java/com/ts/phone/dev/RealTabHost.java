package com.ts.phone.dev;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Lets the real TabHost and its TabSpec run under Robolectric, as on a device: Robolectric's own ShadowTabHost adds
 * each tab's indicator to the host itself, over the screen, instead of to the TabWidget, and never marks a tab
 * selected. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * Empty, so Robolectric's ShadowTabSpec is replaced and TabSpec's own methods, such as
	 * setIndicator and setContent, run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
