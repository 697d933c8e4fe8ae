/*
 * Shows a paged, pull-to-refresh list of notices fetched over SOAP, filtered by a notice type
 * picked from a popup in a custom action bar. onCreate loads the current user. onCreateView builds
 * the action bar, and its type-selector setup starts the first load through refreshList. getData
 * fetches one page in the background and either replaces the list or appends to it, and a load
 * counter drops replies that arrive out of date. Tapping a row marks it read locally, then
 * readNotice fetches the full notice and opens NoticeDetail. The adapter shows rows the user has
 * not read in bold.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.NoticeDetail;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "NoticeFragment";

	// 创建ActionBar
	private ActionBar actionBar;
	private RelativeLayout rl;
	// 公告列表
	private PullToRefreshListView mPullToRefreshListView;
	private NoticeListAdapter adapter;
	private List<Map<String, Object>> noticeList = new ArrayList<Map<String, Object>>();
	private PopupWindow mPopWin; // 筛选窗口
	private TextView curTypeTv;
	private ImageView selectArrowIv;
	private List<Map<String, Object>> noticeTypeList;
	/**
	 * Offset of the next page to request; it goes back to 0 whenever the list is reloaded from the
	 * top and grows by each page's result count.
	 */
	private int begin = 0;
	private int size = 20;
	/**
	 * Bumped by each getData call; a finished task applies its result only if its captured number
	 * still equals this field.
	 */
	private int lastLoad; // 最近一次加载的序号
	/**
	 * 0 selects every type, matching the "全部" entry that initTypeSelect adds at position 0.
	 */
	private int noticeType;
	private Map<String, Object> clickNotice; // 点击的公告
	private View popView;
	private User myUser;

	/**
	 * The type list is wrapped in a SerializableMap under key "map", and initTypeSelect reads it
	 * back from the arguments.
	 */
	public static NoticeFragment newInstance(List<Map<String, Object>> noticeTypeList) {
		NoticeFragment newFragment = new NoticeFragment();
		SerializableMap myMap = new SerializableMap(); // 放入参数，界面重建时仍可取回
		myMap.setListMap(noticeTypeList);
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", myMap);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pull_refresh_listview, null);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		mPullToRefreshListView.setMode(Mode.BOTH);
		initCustomActionBar();
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling the header reloads page one and replaces the list; pulling the footer
				// appends the next page from the current begin.
				if (refreshView.isHeaderShown()) {
					begin = 0;
					getData("up", noticeType);
				} else {
					getData("down", noticeType);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter(mPullToRefreshListView, noticeList);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// 这里是把公告置为已读
				Map<String, Object> map = noticeList.get(arg2 - 1);
				// Stays empty when the user is already in readerId, so the read request does not
				// add the user a second time.
				String reader = "";
				String readerId = FormatUtils.getSoapString(map.get("readerId"));
				boolean isRead = isMeRead(myUser.getUserType(), myUser.getUserMyId(), readerId);
				if (!isRead) {
					// Entries have the form "type,id;", e.g. user type 2 with id 15 appends
					// "2,15;" to the existing readerId string.
					reader = myUser.getUserType() + "," + myUser.getUserMyId() + ";";
					map.put("readerId", readerId + reader); // 已经修改标示为
					noticeList.set(arg2 - 1, map); // 公告列标中该公告已读
					adapter.notifyDataSetChanged();
				}
				int nid = FormatUtils.getSoapInt(map.get("nid"));
				readNotice(nid, reader);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().onBackPressed();
			break;
		}
	}

	private void initData() {
		myUser = MyApplication.getInstance().getUserInfo();
		noticeType = 0;
	}

	/**
	 * 自定义ActionBar
	 */
	private void initCustomActionBar() {
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_select_bar);
		curTypeTv = (TextView) actionBar.getCustomView().findViewById(R.id.select_tv);
		selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(R.id.select_arrow_iv);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		addBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		// 初始化左上角的类型选择栏
		initTypeSelect();
	}

	/**
	 * 初始化左上角的类型选择栏
	 */
	private void initTypeSelect() {
		// 每次取参数中类型列表的副本，再加入“全部”
		noticeTypeList = new ArrayList<Map<String, Object>>(((SerializableMap) getArguments().getSerializable("map")).getListMap());
		// A synthetic "all" entry with nt_id 0 goes at the front of a fresh copy, so the
		// arguments' list is never changed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("nt_id", 0);
		map.put("nt_name", "全部");
		noticeTypeList.add(0, map);
		curTypeTv.setText(noticeTypeList.get(0).get("nt_name").toString());
		noticeType = FormatUtils.getSoapInt(noticeTypeList.get(0).get("nt_id"));
		// popView is created here, so the popup's list view can only be looked up after this call.
		initPop();
		ListView listView2 = (ListView) popView.findViewById(R.id.lvGroup2);
		SimpleAdapter adapter2 = new SimpleAdapter(getActivity(), noticeTypeList, R.layout.group_item_view,
				new String[] { "nt_name" }, new int[] { R.id.groupItem });
		listView2.setAdapter(adapter2);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the synthetic "all" entry, which maps to type 0.
				if (position == 0) {
					noticeType = 0;
				} else
					noticeType = FormatUtils.getSoapInt(noticeTypeList.get(position).get("nt_id"));
				refreshList();
				curTypeTv.setText(noticeTypeList.get(position).get("nt_name").toString());
				mPopWin.dismiss();
			}
		});
		curTypeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens 100 px to the left of the type label.
				mPopWin.showAsDropDown(v, -100, 0);
			}
		});

		refreshList();
	}

	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = inflater.inflate(R.layout.group_list2, null);
		mPopWin = new PopupWindow(getActivity());
		mPopWin.setContentView(popView);
		mPopWin.setFocusable(true);
		mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// Popup width is the label's text width plus the arrow width plus 200 px, measured on the
		// initial "全部" text; getWidth returns 0 if the arrow has not been laid out yet.
		float width = curTypeTv.getPaint().measureText(curTypeTv.getText().toString());
		int arrowWidth = selectArrowIv.getWidth();
		mPopWin.setWidth(Math.round(width) + arrowWidth + 200);
		mPopWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Starts again from offset 0 and shows rl until getData's result arrives and hides it.
	 */
	private void refreshList() {
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		Log.d(TAG, "获取公告类型：" + noticeType + "的数据");
		getData("up", noticeType);
	}

	/**
	 * 初始化noticeList
	 * 
	 * @param listview
	 * @param list
	 */
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		adapter = new NoticeListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}

	/**
	 * 根据类型noticeType获取公告数据
	 */
	private void getData(String how, final int noticeType) {
		final String cz = how;
		// The number is captured per call, so switching type while a request is still running
		// makes the older reply stale.
		final int load = ++lastLoad;

		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// begin is read when the background thread runs, not when the task was created.
				resultList = soapUtils.get("getNotices", myUser.getCampusID(), myUser.getUserType(), noticeType, begin,
						size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (load != lastLoad) // 已切换类型或重新加载，丢弃这次旧的结果
					return;
				rl.setVisibility(View.GONE);
				// An "up" load always follows a reset of begin to 0, so begin becomes the page
				// size; e.g. 20 results give begin 20, and a following "down" load of 20 moves it
				// to 40.
				if (cz.equals("up")) {
					noticeList.clear();
					begin = begin + resultList.size();
				} else {
					begin = begin + resultList.size();
				}
				for (int i = 0; i < resultList.size(); i++) {
					noticeList.add(resultList.get(i));
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				// Turns pulling back on, since onActivityResult disables it while its reload runs.
				mPullToRefreshListView.setMode(Mode.BOTH);
			}
		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request and result code 2 and non-null data reloads from the top, with
		// pulling disabled until the reply comes.
		if (requestCode == 2 && resultCode == 2)
			if (data != null) {
				begin = 0;
				mPullToRefreshListView.setMode(Mode.DISABLED);
				rl.setVisibility(View.VISIBLE);
				getData("up", noticeType);
			}
	}

	/**
	 * 阅读指定的公告
	 * 
	 * @param nid
	 * @param reader
	 */
	private void readNotice(final int nid, final String reader) {
		// 开始异步执行 AsyncTask
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				SoapUtils soapUtils = new SoapUtils();
				// clickNotice is a shared field written on the background thread and read in
				// onPostExecute.
				clickNotice = soapUtils.getMap("readNotice", nid, reader);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isAdded() || clickNotice == null) // 已离开该界面或获取公告失败
					return;
				Log.d(TAG, "已阅读公告! clickNotice:" + clickNotice.toString());
				Intent intent = new Intent();
				SerializableMap myMap = new SerializableMap();
				myMap.setMap(clickNotice);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", myMap);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), NoticeDetail.class);
				startActivity(intent);
			}
		}.execute();
	}

	/**
	 * 判断我是否阅读过
	 * 
	 * @param userType
	 * @param myID
	 * @param readerId
	 * @return
	 */
	private boolean isMeRead(int userType, long myID, String readerId) {
		boolean isRead = false;
		String user = userType + "," + myID;
		// Both the user key and readerId are wrapped in semicolons so that only whole entries
		// match; e.g. readerId "1,5;2,15;" with user "2,15" becomes ";1,5;2,15;", which contains
		// ";2,15;", while user "12,15" would not match.
		if ((";" + readerId).indexOf(";" + user + ";") != -1)
			isRead = true;
		return isRead;
	}

	/**
	 * 自定义公告 Adapter
	 */
	class NoticeListAdapter extends SimpleAdapter {
		private final Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;

		/**
		 * No layout or from/to mapping is given because getView builds every row itself; data is
		 * the same list object as noticeList, so its changes appear after notifyDataSetChanged.
		 */
		public NoticeListAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates notice_item and stores its holder as the tag, and a recycled row
			// reuses the holder it already has.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.notice_item, null, true);
				viewHolder.noticeTypeTv = (TextView) convertView.findViewById(R.id.notice_type);
				viewHolder.noticeTitleTv = (TextView) convertView.findViewById(R.id.notice_title);
				viewHolder.publishDateTv = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> noticeMap = data.get(position);
			String readerId = FormatUtils.getSoapString(noticeMap.get("readerId"));
			boolean isMeRead = isMeRead(myUser.getUserType(), myUser.getUserMyId(), readerId);
			String notice_name = "[" + FormatUtils.getSoapString(noticeMap.get("nt_name")) + "]";
			viewHolder.noticeTypeTv.setText(notice_name);
			viewHolder.noticeTitleTv.setText(FormatUtils.getSoapString(noticeMap.get("title")));
			viewHolder.publishDateTv.setText(FormatUtils.getSoapString(noticeMap.get("publishDate")));

			// Both branches set the bold flag, because a recycled row keeps the paint state of the
			// notice it showed before.
			if (isMeRead) {
				viewHolder.noticeTypeTv.getPaint().setFakeBoldText(false);
				viewHolder.noticeTitleTv.getPaint().setFakeBoldText(false);
				viewHolder.publishDateTv.getPaint().setFakeBoldText(false);
			} else {
				viewHolder.noticeTypeTv.getPaint().setFakeBoldText(true);
				viewHolder.noticeTitleTv.getPaint().setFakeBoldText(true);
				viewHolder.publishDateTv.getPaint().setFakeBoldText(true);
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's three text views so getView can skip findViewById on recycled rows.
	 */
	static class ViewHolder {
		TextView noticeTypeTv;
		TextView noticeTitleTv;
		TextView publishDateTv;
	}
}
