/*
 * MPAndroidChart marker that inflates the given layout, which must contain tvContent, and shows
 * the highlighted entry's value.
 */
package com.ts.phone.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.ts.phone.R;

/**
 * 图表选中时显示所选数值的标签
 */
public class MyMarkerView extends MarkerView {

	private TextView tvContent;

	public MyMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);
		tvContent = (TextView) findViewById(R.id.tvContent);
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		// The cast truncates toward zero: 7.9 shows "7" and -2.5 shows "-2".
		tvContent.setText("" + (int) e.getVal());
	}

	@Override
	public int getXOffset() {
		// 标签水平居中于所选位置
		return -(getWidth() / 2);
	}

	@Override
	public int getYOffset() {
		// 标签显示在所选位置上方
		return -getHeight();
	}
}
