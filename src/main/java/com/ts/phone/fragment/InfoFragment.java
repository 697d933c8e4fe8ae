package com.ts.phone.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.ForumListActivity;
import com.ts.phone.activity.LostfoundListActivity;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PushServiceUtil;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.BadgeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InfoFragment extends Fragment {
	private static final String TAG = "InfoFragment";

	private LocalBroadcastManager mBroadcastManager;
	private PullToRefreshListView mPullToRefreshListView;
	private ProgressDialog dialog;
	private List<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>();
	private int[] infoImages;
	private String[] infoTypeNames;
	private User myUser;
	private RelativeLayout rl;

	private InfoListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initDg();
		// 设置标题文字
		TextView titleTv = (TextView) getActivity()
				.getActionBar().getCustomView()
				.findViewById(R.id.tv_tbb_title);
		// The title text is the tag this fragment was added with.
		String title = this.getTag();
		titleTv.setText(title);
		View view = inflater.inflate(R.layout.pull_refresh_listview, null);
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// The mode only allows pulling from the start, so this check keeps any
						// other refresh from starting a fetch.
						if (refreshView.isHeaderShown()) {
							getInfoData();
						}
					}
				});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		// This action must match the one the count broadcast is sent with, or counts never
		// refresh.
		filter.addAction("updateCount.InfoFragment");
		mBroadcastManager.registerReceiver(pushReceiver, filter);

		initAdapter(mPullToRefreshListView, infoList);
		mPullToRefreshListView.setOnItemClickListener(new ModuleClickListener());
		// The list is emptied and the loading layout shown until the first fetch finishes, where
		// onPostExecute hides it.
		infoList.clear();
		rl.setVisibility(View.VISIBLE);
		getInfoData();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		myUser = MyApplication.getInstance().getUserInfo();
		infoImages = new int[] { R.drawable.notification, R.drawable.email,
				R.drawable.notice, R.drawable.forum, R.drawable.lost_found };
		infoTypeNames = getResources().getStringArray(R.array.info_menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		getInfoData();
	}

	// 更新PUSH推送条目数量
	private void refreshPushCount() {
		initBadgeData();
		adapter.setData(infoList);
		adapter.notifyDataSetChanged();
	}

	public void onDestroyView() {
		// This pairs with the registration in onActivityCreated, which runs again each time the
		// view is rebuilt.
		mBroadcastManager.unregisterReceiver(pushReceiver);
		super.onDestroyView();
	}

	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("updateCount.InfoFragment")) {
				getInfoData();
			}

		}
	};

	/**
	 * Only the email and notice rows carry a count. Every other row gets an empty badge text,
	 * which hides its badge.
	 */
	private void initBadgeData() {
		for (int i = 0; i < infoList.size(); i++) {
			InfoModule moduleType = (InfoModule) infoList.get(i)
					.get("module");
			switch (moduleType) {
			case EAMIL:
				infoList.get(i).put("badgeText", PushServiceUtil.EAMIL_COUNT);
				break;
			case NOTICE:
				infoList.get(i).put("badgeText", PushServiceUtil.NOTICE_COUNT);
				break;
			default:
				infoList.get(i).put("badgeText", "");
			}
		}
	}

	private void initDg() {
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle("提示：");
		dialog.setMessage("正在获取数据，请稍后...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled, so it blocks the screen until the notice types come
		// back.
		dialog.setCancelable(false);
		dialog.setMax(100);
	}

	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new InfoListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}

	// 获取推送信息
	private void getInfoData() {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				resultList = soapUtils.get("getInfo", myUser.getUserMyId(),
						myUser.getUserType(), myUser.getCampusID());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				InfoModule[] moduleTypes = {InfoModule.NOTIFICATION, InfoModule.EAMIL, 
						InfoModule.NOTICE, InfoModule.FORUM, InfoModule.LOST_FOUND};
				infoList.clear();
				// Each row pairs infoTypeNames, infoImages and moduleTypes by index, so all three
				// must keep the same order. A string array longer than five entries would run past
				// the other two arrays.
				for (int i = 0; i < infoTypeNames.length; i++) {
					Map<String, Object> map;
					// Server rows are matched to the fixed types by position and reused in place.
					// Missing rows get an empty map, so the list always has one entry per type
					// name even when the call returns nothing.
					if (i < resultList.size()){
						map = resultList.get(i);
					} else {
						map = new HashMap<String, Object>();
					}					
					map.put("infoImage", infoImages[i]);
					map.put("infoTypeName", infoTypeNames[i]);
					map.put("module", moduleTypes[i]);
					infoList.add(map);
				}
				refreshPushCount();
				mPullToRefreshListView.onRefreshComplete();
			}
		}.execute();
	}

	class ModuleClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The pull-to-refresh header takes list position 0, so item positions start at 1 and
			// must be shifted down by one to index infoList.
			InfoModule moduleType = (InfoModule) infoList
					.get(arg2 - 1).get("module");
			Intent intent = new Intent();
			switch (moduleType) {
			case NOTIFICATION:
				// The count is reset before leaving, so the badge is gone when onResume fetches
				// again.
				PushServiceUtil.NOTIFICATION_COUNT = 0;
				FragmentControlCenter.goListViewActivity(getActivity(),
						"NOTIFICATION", null, null);
				break;
			case EAMIL:
				PushServiceUtil.EAMIL_COUNT = 0;
				FragmentControlCenter.goListViewActivity(getActivity(), "EMAIL",
						null, null);
				break;
			case FORUM:
				intent.setClass(getActivity(), ForumListActivity.class);
				startActivity(intent);
				break;
			case LOST_FOUND:
				intent.setClass(getActivity(), LostfoundListActivity.class);
				startActivity(intent);
				break;
			case NOTICE:
				PushServiceUtil.NOTICE_COUNT = 0;
				goToNotice();
				break;
			default:
				break;
			}
		}

	}

	// 获取公告类型列表
	private void goToNotice() {
		// 获取数据并跳转至公告列表
		dialog.show();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				SoapUtils soapUtils = new SoapUtils();
				// The result is kept in a field because onPostExecute reads it after the
				// background step ends.
				noticeTypeList = soapUtils.get("getNoticeTypes",
						myUser.getCampusID());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
				FragmentControlCenter.goListViewActivity(getActivity(), "NOTICE",
						null, noticeTypeList);
			}

		}.execute();
	}

	private List<Map<String, Object>> noticeTypeList;

	private enum InfoModule {
		NOTIFICATION, EAMIL, NOTICE, FORUM, LOST_FOUND, QUESTIONNAIRE, VOTE
	}

	class InfoListAdapter extends SimpleAdapter {
		private final Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;

		public InfoListAdapter(Context context,
				List<Map<String, Object>> data) {
			// Resource 0 and null mappings are passed because getView builds every row itself.
			// SimpleAdapter still takes its row count from this list, so it must be the same list
			// that setData hands in.
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		/**
		 * Only getView reads this reference. Passing a different list from the one given to the
		 * constructor would let the count and the rows disagree.
		 */
		public void setData(List<Map<String, Object>> listData) {
			this.data = listData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.info_item, null, true);
				viewHolder.infoIv = (ImageView) convertView
						.findViewById(R.id.info_image);
				viewHolder.infoTypeNameTv = (TextView) convertView
						.findViewById(R.id.info_type_name);
				viewHolder.infoTimeTv = (TextView) convertView
						.findViewById(R.id.info_time);
				viewHolder.infoTitleTv = (TextView) convertView
						.findViewById(R.id.info_title);
				viewHolder.badge = new BadgeView(context,
						viewHolder.infoIv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = data.get(position);

			viewHolder.infoIv.setImageResource((Integer) map.get("infoImage"));
			viewHolder.infoTypeNameTv.setText(FormatUtils.getSoapString(map
					.get("infoTypeName")));
			viewHolder.infoTitleTv.setText(FormatUtils.getSoapString(map
					.get("infoTitle")));

			// 设置时间
			String time = FormatUtils.getSoapString(map.get("infoTime"));
			time = getTime(time);
			
			viewHolder.infoTimeTv.setText(time);

			String badgeText = FormatUtils
					.getSoapString(map.get("badgeText"));
			// A count of "0" is treated like no count, so the badge is hidden in both cases.
			if (!"".equals(badgeText) && !"0".equals(badgeText)) {
				viewHolder.badge.setText(badgeText);
				viewHolder.badge.show();
			} else {
				viewHolder.badge.hide();
			}
			return convertView;
		}

	}

	static class ViewHolder {
		ImageView infoIv;
		TextView infoTypeNameTv;
		TextView infoTimeTv;
		TextView infoTitleTv;
		BadgeView badge;
	}
	
	/**
	 * Only the leading yyyy-MM-dd part is parsed. If parsing fails the method returns an empty
	 * string.
	 */
	private String getTime(String date) {
		String time = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			Date msgDate = dateFormat.parse(date);
			Calendar msgTime = Calendar.getInstance();
			msgTime.setTime(msgDate);
			Calendar currentTime = Calendar.getInstance();
			// A message counts as this week when its year and month are not earlier than now and
			// its week of the month is the same.
			if (msgTime.get(Calendar.YEAR) >= currentTime.get(Calendar.YEAR)
					&& msgTime.get(Calendar.MONTH) >= currentTime.get(Calendar.MONTH)
					&& msgTime.get(Calendar.WEEK_OF_MONTH) == currentTime.get(Calendar.WEEK_OF_MONTH)) {
				int msgWeek = msgTime.get(Calendar.DAY_OF_WEEK);
				int currentWeek = currentTime.get(Calendar.DAY_OF_WEEK);
				// A gap of one day shows 昨天, two days shows 前天, and a larger gap shows the weekday
				// name.
				if (msgWeek < currentWeek) {
					if (currentWeek - msgWeek == 1) {
						time = "昨天";
					}else if (currentWeek - msgWeek == 2) {
						time = "前天";
					} else {
						time = getWeekName(msgWeek);
					}
				} else {
					// For the current day or later, the text after the first 11 characters is
					// shown, for example HH:mm from "yyyy-MM-dd HH:mm". The input must therefore
					// be at least 11 characters long.
					time = date.substring(11);
				}
			} else {
				int month = msgTime.get(Calendar.MONTH) + 1;
				// Older messages show only the first ten characters, which is the date part.
				time = date.substring(0, 10);
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return time;
	}

	/**
	 * The input follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Any other value
	 * gives an empty string.
	 */
	private String getWeekName(int msgWeek) {
		String weekName = "";
		if (msgWeek == 1) {
			weekName = "星期日";
		} else if (msgWeek == 2) {
			weekName = "星期一";
		} else if (msgWeek == 3) {
			weekName = "星期二";
		} else if (msgWeek == 4) {
			weekName = "星期三";
		} else if (msgWeek == 5) {
			weekName = "星期四";
		} else if (msgWeek == 6) {
			weekName = "星期五";
		} else if (msgWeek == 7) {
			weekName = "星期六";
		}
		return weekName;
	}
}
