/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshListView): a
 * PullToRefreshBase around a ListView. As in the library, the ListView holds a header row (the pull-down
 * refresh indicator, not selectable) before the adapter's rows, so item click positions start at 1, and a
 * footer row (the pull-up indicator). Both show a line of text only while their refresh is going on.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private TextView mHeaderText;
	private TextView mFooterText;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				onRefreshableViewTouch(ev);
				return super.dispatchTouchEvent(ev);
			}
		};
		lv.setId(android.R.id.list);
		mHeaderText = indicator(context, "正在刷新...");
		mFooterText = indicator(context, "正在加载...");
		lv.addHeaderView(wrap(context, mHeaderText), null, false);
		lv.addFooterView(wrap(context, mFooterText), null, false);
		return lv;
	}

	private static TextView indicator(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setPadding(0, 20, 0, 20);
		tv.setGravity(android.view.Gravity.CENTER);
		tv.setVisibility(View.GONE);
		return tv;
	}

	private static View wrap(Context context, View child) {
		FrameLayout frame = new FrameLayout(context);
		frame.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return frame;
	}

	@Override
	protected void showIndicator(boolean start, boolean show) {
		(start ? mHeaderText : mFooterText).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		if (lv.getCount() == 0 || lv.getChildCount() == 0) {
			return true;
		}
		return lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		if (lv.getCount() == 0 || lv.getChildCount() == 0) {
			return true;
		}
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getLastVisiblePosition() == lv.getCount() - 1
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/** The empty view shows in place of the list when the adapter has no rows; one without a parent is put in this view. */
	public void setEmptyView(View emptyView) {
		if (emptyView != null && emptyView.getParent() == null) {
			addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		getRefreshableView().setEmptyView(emptyView);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
