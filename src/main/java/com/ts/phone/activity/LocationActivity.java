/*
 * Shows a pull-to-refresh list of the user's recorded locations, loaded from the SOAP method
 * "getUserLocations" in pages of 15. Three fields are shared by the refresh listener, initData and
 * onDestroy. begin is the next 1-based page, isClear says whether the next result replaces the
 * list, and mList collects the rows. A header pull resets to page 1 and clears, while a footer
 * pull appends the next page. initData makes the call in an AsyncTask, and on success it advances
 * begin, merges the rows and binds a new LocationAdapter over mList.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocationActivity extends Activity {
	private MyApplication app;
	private User myUser;
	private TextView titleTv;
	private PullToRefreshListView listView;
	private boolean isClear;
	/**
	 * All loaded pages live in this list. Each LocationAdapter is given this same list object, not
	 * a copy.
	 */
	private List<Map<String, Object>> mList =new ArrayList<Map<String, Object>>();
	/**
	 * 1-based page number; the request offset is (begin - 1) * 15.
	 */
	private int begin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		isClear = true;
		begin = 1;
		initView();
		initData();
	}

	private void initView() {
		titleTv = (TextView) findViewById(R.id.location_title);
		// Only user type 4 gets a title built from the child role name; other types keep the
		// layout's text.
		if (4 == myUser.getUserType()) {
			titleTv.setText(User.getChildNameByUserRole(myUser.getUserRole())
					+ "的足迹");
		}
		ImageView back = (ImageView) findViewById(R.id.location_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocationActivity.this.finish();
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.refresh_item);
		TextView empty = new TextView(this);
		empty.setText("内容为空");
		listView.setEmptyView(empty);
		// BOTH enables header and footer pulls, which the listener tells apart with isHeaderShown.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown()) {
					begin = 1;
					isClear = true;
					initData();
				} else {
					isClear = false;
					initData();
				}
			}
		});
	}
	
	private void initData() {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> list2;
			SoapUtils util = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				// The server is sent user type 2 in place of 4. For example, begin = 3 gives
				// offset (3 - 1) * 15 = 30 and count 15, so rows 30 to 44.
				int userType = myUser.getUserType();
				if (4 == userType) {
					userType = 2;
				}
				list2 = util.get("getUserLocations",
						myUser.getUserMyId(), userType, (begin - 1) * 15, 15);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On failure or an empty result, begin and mList stay unchanged, so the next
				// footer pull requests the same page again. Only the refresh indicator is stopped.
				if (util.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(LocationActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					listView.onRefreshComplete();
				} else if (util.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(LocationActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
					listView.onRefreshComplete();
				} else {
					// begin moves forward only after a page has actually been received.
					begin++;
					// isClear is true for the first load and for header pulls, so old rows are
					// dropped before the new page is added.
					if (isClear) {
						mList.clear();
					}
					mList.addAll(list2);
					// A new adapter over the shared mList is set on every successful load, so the
					// view rebinds to the full accumulated list.
					LocationAdapter adapter = new LocationAdapter(
							LocationActivity.this, mList);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
				}
			}
		}.execute();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets paging state and empties the list when the activity is destroyed.
		isClear = true;
		mList.clear();
		begin = 1;
	}

	/**
	 * Caches a row's container and its two text views. It is stored as the row's tag so that
	 * recycled rows skip the lookups.
	 */
	private class ViewHolder {
		private LinearLayout fram;
		private TextView addr;
		private TextView date;
	}

	private class LocationAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;
		private Context context;

		public LocationAdapter(Context context, List<Map<String, Object>> list) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and their text views found through the inner LinearLayout,
			// while recycled rows reuse the tagged holder. Both branches show "addStr" as the
			// address and "locationTime" as the time, with empty text when a key is missing or
			// null.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.location_item, null);
				holder.fram = (LinearLayout) convertView
						.findViewById(R.id.loaction_item2);

				holder.addr = (TextView) holder.fram
						.findViewById(R.id.location_addr);
				Object addr = list.get(position).get("addStr");
				if (addr == null) {
					holder.addr.setText("");
				} else {
					holder.addr.setText(addr.toString());
				}

				holder.date = (TextView) holder.fram
						.findViewById(R.id.location_date);
				Object date = list.get(position).get("locationTime");

				if (date == null) {
					holder.date.setText("");
				} else {
					holder.date.setText(date.toString());
				}
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();

				Object addr = list.get(position).get("addStr");
				if (addr == null) {
					holder.addr.setText("");
				} else {
					holder.addr.setText(addr.toString());
				}

				Object date = list.get(position).get("locationTime");

				if (date == null) {
					holder.date.setText("");
				} else {
					holder.date.setText(date.toString());
				}
			}
			return convertView;
		}
	}
}
