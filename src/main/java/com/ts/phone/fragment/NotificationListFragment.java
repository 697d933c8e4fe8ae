/*
 * Shows a paged list of notifications fetched over SOAP, either received (type 0) or sent (type
 * 1), with pull-to-refresh at both ends. getData runs each fetch in an AsyncTask and writes into
 * notificationList, which the adapter reads directly; begin holds the next server offset, and
 * lastLoad lets only the newest request apply its result. Tapping a row marks it read locally,
 * then readNotification fetches the notification and opens NotificationDetailActivity. User type 1
 * gets received/sent toggle buttons in the action bar; other users get a plain titled bar.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.NotificationDetailActivity;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationListFragment extends Fragment {
	private static final String TAG = "NotificationListFragment";

	private ActionBar actionBar;
	private User myUser;
	/**
	 * 0 selects the received list and 1 the sent list; it picks both the SOAP method in getData
	 * and the row text and bolding in the adapter.
	 */
	private int notificationType;
	/**
	 * The adapter holds this same list instance, so rows change by mutating it and then calling
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> notificationList = new ArrayList<Map<String, Object>>();
	/**
	 * begin is the offset sent to the server and grows by the number of rows each load returns;
	 * size is the page length. Example: two loads of 20 rows leave begin at 40.
	 */
	private int begin = 0, size = 20;
	/**
	 * Each getData call increments this; a finished request whose captured number no longer
	 * matches drops its result.
	 */
	private int lastLoad; // 最近一次加载的序号
	private NotificationListAdapter adapter;
	private PullToRefreshListView mPullToRefreshListView;
	private Button receiveListBtn, sendListBtn;
	private RelativeLayout rl;
	private String sender_lable, receiver_lable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		myUser = MyApplication.getInstance().getUserInfo();
		notificationType = 0;
		sender_lable = getResources().getString(R.string.notification_send_lable);
		receiver_lable = getResources().getString(R.string.notification_receivecount_lable);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 刷新数据
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDestroyView() {
		// Puts back the shared top_center_bar layout so the host's default bar returns once this
		// fragment's view is gone.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_bar);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initCustomActionBar();

		View view = inflater.inflate(R.layout.pull_refresh_listview, null);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull from the top resets begin to 0 and reloads the first page ("up" replaces
				// the list); a pull from the bottom ("down") appends the next page starting at the
				// current begin.
				if (refreshView.isHeaderShown()) {
					begin = 0;
					getData("up", notificationType);
				} else {
					getData("down", notificationType);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initAdapter(mPullToRefreshListView, notificationList);
		mPullToRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Click positions include the list's header row, so the data index is one less;
				// tapping the first notification gives arg2 1 and index 0.
				Map<String, Object> map = notificationList.get(arg2 - 1);
				int n_receiveStatus = FormatUtils.getSoapInt(map.get("n_receiveStatus"));
				// An unread row is marked read locally so it redraws unbolded before the server
				// replies; the status from before the tap is still passed on, so readNotification
				// picks the call that updates the server.
				if (n_receiveStatus == 0) {
					map.put("n_receiveStatus", 1);
					notificationList.set(arg2 - 1, map);
					adapter.notifyDataSetChanged();
				}
				readNotification(n_receiveStatus, FormatUtils.getSoapInt(map.get("n_id")));
			}
		});
		// The first load starts from an empty list and offset 0 and makes rl visible;
		// onPostExecute hides rl once data arrives.
		notificationList.clear();
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData("up", notificationType);
	}

	/**
	 * 自定义标题栏
	 */
	private void initCustomActionBar() {
		actionBar = getActivity().getActionBar();
		// 自定义ActionBar
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);

		// Only user type 1 gets the two-tab bar with received/sent switching; every other type
		// gets a back button and a fixed title.
		if (1 == myUser.getUserType()) {
			actionBar.setCustomView(R.layout.fragment_notificationlist_bar);
			// 返回按钮
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			// 标题
			receiveListBtn = (Button) actionBar.getCustomView().findViewById(R.id.receive_notification);
			sendListBtn = (Button) actionBar.getCustomView().findViewById(R.id.send_notification);
			// Button backgrounds follow notificationType, so re-creating the view keeps the
			// current tab highlighted.
			if (notificationType == 0) {
				receiveListBtn.setBackgroundResource(R.drawable.select_yes_latest);
				sendListBtn.setBackgroundResource(R.drawable.select_no_hottest);
			} else {
				receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
				sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			}
			receiveListBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					receiveListBtn.setBackgroundResource(R.drawable.select_yes_latest);
					sendListBtn.setBackgroundResource(R.drawable.select_no_hottest);
					// Pulling is turned off while the received list loads; onPostExecute sets
					// Mode.BOTH again.
					mPullToRefreshListView.setMode(Mode.DISABLED);
					notificationList.clear();
					begin = 0;
					rl.setVisibility(View.VISIBLE);
					// Since getData increments lastLoad, a load still running for the other list
					// is discarded when it finishes.
					notificationType = 0;
					getData("up", notificationType);
				}
			});
			sendListBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
					sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
					begin = 0;
					notificationList.clear();
					rl.setVisibility(View.VISIBLE);
					notificationType = 1;
					getData("up", notificationType);
				}
			});
			// 撰写
			Button writeBtn = (Button) actionBar.getCustomView().findViewById(R.id.notification_write);
			// The write button is hidden and its listener does nothing.
			writeBtn.setVisibility(View.GONE);
			writeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else {
			// 标题栏
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.top_center_back_bar);
			// 标题
			TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
			String title = getResources().getString(R.string.notification_list);
			titleTv.setText(title);
			// 返回按钮
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * 初始化适配器
	 * 
	 * @param listview
	 * @param list
	 */
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		adapter = new NotificationListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}

	private void getData(final String cz, final int notification_type) {
		// Captures this request's number for the staleness check in onPostExecute.
		final int load = ++lastLoad;
		new AsyncTask<Void, Void, Void>() {
			// Stays empty if notification_type is neither 0 nor 1, so such a load adds no rows.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				if (notification_type == 0) {
					// begin and size are read on the background thread when the request is made,
					// not when getData was called.
					resultList = soapUtils.get("getReceiveNotifications", myUser.getUserMyId(), myUser.getUserType(), begin, size);
				} else if (notification_type == 1) {
					resultList = soapUtils.get("getSendNotifications", myUser.getUserMyId(), myUser.getUserType(), begin, size);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (load != lastLoad) // 已切换列表或重新加载，丢弃这次旧的结果
					return;
				rl.setVisibility(View.GONE);
				// "up" clears the list before appending, so it holds only this page; both branches
				// advance begin by the returned count. Example: begin 0 and 20 rows give begin 20,
				// and the next "down" asks from offset 20.
				if (cz.equals("up")) {
					notificationList.clear();
					begin = begin + resultList.size();
				} else {
					begin = begin + resultList.size();
				}
				for (int i = 0; i < resultList.size(); i++) {
					notificationList.add(resultList.get(i));
				}
				adapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
				mPullToRefreshListView.onRefreshComplete();
				// Turns pulling from both ends back on, undoing the DISABLED mode set when a list
				// switch starts.
				mPullToRefreshListView.setMode(Mode.BOTH);
			}
		}.execute();
	}

	/**
	 * Caches a row's three TextViews in the row view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public TextView titleTv;
		public TextView timeTv;
	}

	/**
	 * Passes layout 0 and null mappings to SimpleAdapter and overrides getView, so all row binding
	 * happens here; data is the fragment's notificationList.
	 */
	class NotificationListAdapter extends SimpleAdapter {
		private final Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;

		public NotificationListAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when no recycled view is supplied; otherwise the
			// holder comes back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = (LayoutInflater.from(context)).inflate(R.layout.email_item, null, true);
				viewHolder.nameTv = (TextView) convertView.findViewById(R.id.name);
				viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeTv = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 是收到的通知列表还是发出的通知列表（老师）
			Map<String, Object> notificationMap = data.get(position);
			// Reads the fragment's current notificationType at draw time, so switching lists
			// changes how every row is drawn.
			if (notificationType == 0) {// 通知列表,收到的通知
				int n_receiveStatus = FormatUtils.getSoapInt(notificationMap.get("n_receiveStatus"));
				viewHolder.nameTv.setText(sender_lable+FormatUtils.getSoapString(notificationMap.get("t_name")));
				viewHolder.titleTv.setText(FormatUtils.getSoapString(notificationMap.get("title")));
				viewHolder.timeTv.setText(FormatUtils.getSoapString(notificationMap.get("sendDate")));
				// 加粗字体，已读或未读
				if (n_receiveStatus == 0) {
					viewHolder.nameTv.getPaint().setFakeBoldText(true);
					viewHolder.titleTv.getPaint().setFakeBoldText(true);
					viewHolder.timeTv.getPaint().setFakeBoldText(true);
				} else {
					viewHolder.nameTv.getPaint().setFakeBoldText(false);
					viewHolder.titleTv.getPaint().setFakeBoldText(false);
					viewHolder.timeTv.getPaint().setFakeBoldText(false);
				}
			} else if (notificationType == 1) {// 发出的通知列表
				// 改为正常字体
				viewHolder.nameTv.getPaint().setFakeBoldText(false);
				viewHolder.titleTv.getPaint().setFakeBoldText(false);
				viewHolder.timeTv.getPaint().setFakeBoldText(false);

				// The name line shows receiver_lable followed by receiver_count/read_count from
				// the row map.
				viewHolder.nameTv.setText(receiver_lable + FormatUtils.getSoapString(notificationMap.get("receiver_count"))+"/"+FormatUtils.getSoapString(notificationMap.get("read_count")));
				viewHolder.titleTv.setText(FormatUtils.getSoapString(notificationMap.get("title")));
				viewHolder.timeTv.setText(FormatUtils.getSoapString(notificationMap.get("sendDate")));
			}
			return convertView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with request and result code 2 and non-null data switches to the sent tab and
		// reloads its first page.
		if (requestCode == 2 && resultCode == 2 && null != data) {
			begin = 0;
			mPullToRefreshListView.setMode(Mode.DISABLED);
			rl.setVisibility(View.VISIBLE);
			notificationType = 1;
			receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
			sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			getData("up", notificationType);
		}
	}

	// 点击通知列表项，显示通知详细界面，已读通知，将用户接收状态设为已读
	private void readNotification(final int type, final int n_id) {
		// type is the read status from before the tap: 0 calls readNotification on the server,
		// anything else calls getNotificationById; in both cases a non-null map opens the detail
		// screen.
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;

			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				if (type == 0) {// 未读，更新为已读
					result = soapUtils.getMap("readNotification", n_id, myUser.getUserMyId(), myUser.getUserType());
				} else {// 其他情况直接获取通知
					result = soapUtils.getMap("getNotificationById", n_id);
				}
				return (null != result) ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (!isAdded()) // 已离开该界面
					return;
				if (success) {
					// 已读通知更新成功
					Log.d(TAG, "通知阅读状态更新成功");
					Intent intent = new Intent();
					// The result map is wrapped in SerializableMap so it can go into the Bundle.
					SerializableMap myMap = new SerializableMap();
					myMap.setMap(result);
					Bundle bundle = new Bundle();
					// The detail screen is told whether it came from the received or the sent
					// list.
					bundle.putInt("notificationType", notificationType);
					bundle.putSerializable("map", myMap);
					intent.putExtras(bundle);
					intent.setClass(getActivity(), NotificationDetailActivity.class);
					startActivity(intent);
				} else {
					Log.d(TAG, "通知阅读状态更新失败");
					// 更新失败（WebService返回值为null）
				}
			}
		}.execute((Void) null);
	}
}
