/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshBase): a FrameLayout
 * holding the refreshable view. A pull of the finger down while that view is at its top starts a refresh
 * from the header (isHeaderShown() true), a pull up while it is at its end one from the footer
 * (isHeaderShown() false), as the Mode allows; the OnRefreshListener is called at once and further pulls are
 * ignored until onRefreshComplete(). The pull is read from ACTION_DOWN/MOVE/UP events sent either to this
 * view or to the refreshable view: the finger must travel PULL_DISTANCE_DP (48dp) before ACTION_UP.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	static final int PULL_DISTANCE_DP = 48;

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean canPullStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean canPullEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mHeaderShown;
	private boolean mTracking;
	private boolean mInDispatch;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first item from its top. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the refreshable view shows its last item to its bottom. */
	protected abstract boolean isReadyForPullEnd();

	/** Shows or hides the header (start) or footer (end) refresh indicator. */
	protected abstract void showIndicator(boolean start, boolean show);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** true while a refresh started from the header (a pull down from the top) is going on. */
	public final boolean isHeaderShown() {
		return mRefreshing && mHeaderShown;
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			showIndicator(mHeaderShown, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mInDispatch = true;
		try {
			trackPull(ev);
			return super.dispatchTouchEvent(ev);
		} finally {
			mInDispatch = false;
		}
	}

	/** Called by the refreshable view with the events sent to it directly. */
	protected final void onRefreshableViewTouch(MotionEvent ev) {
		if (!mInDispatch) {
			trackPull(ev);
		}
	}

	private void trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = true;
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (mTracking) {
				mTracking = false;
				float dy = ev.getRawY() - mDownY;
				float min = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
				if (dy >= min && mMode.canPullStart() && isReadyForPullStart()) {
					startRefresh(true);
				} else if (-dy >= min && mMode.canPullEnd() && isReadyForPullEnd()) {
					startRefresh(false);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		default:
			break;
		}
	}

	private void startRefresh(boolean fromStart) {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		mHeaderShown = fromStart;
		showIndicator(fromStart, true);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}
}
