/* Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.animation.Easing): the easing curves of animations. */
package com.github.mikephil.charting.animation;

public class Easing {

	public enum EasingOption {
		Linear, EaseInOutQuad;

		/** The eased phase (0..1) at the elapsed fraction t (0..1). */
		public float getInterpolation(float t) {
			if (this == Linear) {
				return t;
			}
			return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
		}
	}
}
