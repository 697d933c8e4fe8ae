/*
 * Stand-in for MPAndroidChart 2.1.3 (com.github.mikephil.charting.components.MarkerView): a view inflated from
 * a layout that the chart refreshes with the selected entry and draws over it at the entry's point, moved by
 * the offsets.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Shows the given entry; called by the chart when an entry is selected. */
	public abstract void refreshContent(Entry e, Highlight highlight);

	public abstract int getXOffset();

	public abstract int getYOffset();

	/** Draws this marker with its offsets applied to the point (posx, posy). */
	public void draw(Canvas canvas, float posx, float posy) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		int save = canvas.save();
		canvas.translate(posx + getXOffset(), posy + getYOffset());
		draw(canvas);
		canvas.restoreToCount(save);
	}
}
