/*
 * Inflates layout_alertview into a Dialog, fills its title, message and cancel views, and lists
 * the button labels in a ListView of item_alertbutton rows. The cancel view and the list rows both
 * route through the private onItemClick, which calls the optional listener with this AlertView and
 * a position and then dismisses the dialog. Callers construct it and then call show; dismiss may
 * also be called directly.
 */
package com.ts.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.impl.OnItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 仿iOS的选择框：destructive按钮在前，others在后，取消返回position -1
 */
public class AlertView {
	public enum Style {
		ActionSheet, Alert
	}

	private Dialog dialog;
	private OnItemClickListener onItemClickListener;

	public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
			Context context, Style style, OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		// With destructive {"Delete"} and others {"Copy", "Share"} the rows are Delete 0, Copy 1,
		// Share 2, the positions passed to the listener; either array may be null.
		List<String> items = new ArrayList<String>();
		if (destructive != null)
			items.addAll(Arrays.asList(destructive));
		if (others != null)
			items.addAll(Arrays.asList(others));

		View view = LayoutInflater.from(context).inflate(R.layout.layout_alertview, null);
		setText((TextView) view.findViewById(R.id.tvAlertTitle), title);
		setText((TextView) view.findViewById(R.id.tvAlertMsg), msg);
		TextView tvCancel = (TextView) view.findViewById(R.id.tvAlertCancel);
		setText(tvCancel, cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(-1);
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.alertButtonListView);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.item_alertbutton, R.id.tvAlert, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AlertView.this.onItemClick(position);
			}
		});

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// ActionSheet docks the window at the bottom at full width and content height; Alert keeps
		// Dialog's default window.
		if (style == Style.ActionSheet) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * A null text hides the view with GONE, so it takes no space; an empty string still shows an
	 * empty view.
	 */
	private void setText(TextView tv, String text) {
		if (text == null)
			tv.setVisibility(View.GONE);
		else
			tv.setText(text);
	}

	/**
	 * The listener runs before dismiss, and the dialog closes even when no listener was given.
	 */
	private void onItemClick(int position) {
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(this, position);
		dismiss();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
