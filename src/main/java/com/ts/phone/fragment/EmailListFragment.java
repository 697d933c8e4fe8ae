/*
 * Shows the user's received or sent mail as a paged pull-to-refresh list, loading each page from a
 * SOAP service in a background task. onCreateView installs the custom action bar and the refresh
 * listener, and onActivityCreated binds the adapter and starts the first load. getData fetches
 * size rows from offset begin and replaces or appends them in emailList, the list the adapter
 * draws from, then advances begin. emailType selects both the service method and how the adapter
 * renders each row, so it changes only together with a reload. Tapping a row marks unread received
 * mail as read, locally and on the server, then opens the detail screen.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.EmailDetail;
import com.ts.phone.activity.EmailWrite;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmailListFragment extends Fragment {

	private final static String TAG = "EmailFragment";
	private ActionBar actionBar;
	private Button receiveListBtn;			//收件箱按钮
	private Button sendListBtn;				//发件箱按钮 
	
	private PullToRefreshListView mPullToRefreshListView;		//列表视图
	private EmailListAdapter adapter;							//数据适配器
	private List<Map<String, Object>> emailList = new ArrayList<Map<String, Object>>();
	private User myUser;				//用户信息
	
	private RelativeLayout rl;			//加载中布局
	/**
	 * Offset of the next page to request; every fresh load resets it to 0 and each result adds its
	 * row count, e.g. a first page of 20 rows leaves it at 20, so the next pull-up asks from row
	 * 20.
	 */
	private int begin = 0;				//邮件初始记数
	private int size = 20;				//邮件记录大小
	/**
	 * Sequence number of the most recent getData call; a finished task whose number no longer
	 * matches discards its rows.
	 */
	private int lastLoad;				//最近一次加载的序号

	private String sender_lable;
	private String receiver_lable;
	
	/**
	 * The adapter reads this while drawing, so rows already in emailList are rendered with the
	 * fields of whichever type is current.
	 */
	private int emailType;			//邮件类型		0，接收邮件；1，发送邮件

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		myUser = MyApplication.getInstance().getUserInfo();
		emailType = 0;
		sender_lable = getResources().getString(R.string.sender_lable);
		receiver_lable = getResources().getString(R.string.receiver_lable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows when the screen returns, so read-state changes made in memory are
		// shown.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// initCustomActionBar swapped in this fragment's own bar layout; this puts the generic
		// top_center_bar back before the view goes away.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_bar);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initCustomActionBar();
		View view = inflater.inflate(R.layout.pull_refresh_listview, null);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Header pull: reset the offset and reload page one, replacing the list. Footer
				// pull: append the next page from the current begin.
				if(refreshView.isHeaderShown()){
					begin = 0;
					getData("up", emailType);
				}
				else
					getData("down", emailType);
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter(mPullToRefreshListView, emailList);
		
	    mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions run one ahead of emailList indices, so position 1 maps to the
				// first mail.
				Map<String, Object> map = emailList.get(position-1);
				int em_ReceiveStatus = FormatUtils.getSoapInt(map.get("em_ReceiveStatus"));
				// Only unread received mail (status 0) is updated; the map is changed in place, so
				// the next redraw drops its bold style, and readEmail updates the server without
				// being awaited.
				if(em_ReceiveStatus==0){
					//将该邮件的接收状态改为1（表示已阅读）
					map.put("em_ReceiveStatus", 1);
					emailList.set(position-1, map);
					//异步标记该邮件为已读
					readEmail(FormatUtils.getSoapInt(map.get("em_ID")));
					adapter.notifyDataSetChanged();
				}
				// Added to the same map so the detail screen can tell received from sent mail.
				map.put("emailType", emailType);
				Intent intent = new Intent();
				SerializableMap myMap=new SerializableMap();
				myMap.setMap(map);
				Bundle bundle = new Bundle(); 
	            bundle.putSerializable("map", myMap);
	            intent.putExtras(bundle);
				intent.setClass(getActivity(), EmailDetail.class);
				startActivity(intent);
			}
	    	
	    });
		
		// Initial load: empty list, offset 0, loading overlay shown until the first page arrives.
		emailList.clear();
		begin = 0;						//邮件记录数初始
		rl.setVisibility(View.VISIBLE);			//显示加载布局
		getData("up", emailType);
	}

	// 初始化ActionBar的导航栏
	private void initCustomActionBar() {
		// Replaces the activity's action bar with this fragment's bar; the highlighted tab follows
		// emailType, which matters when the view is rebuilt after a switch.
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.fragment_emaillist_bar);
		
		//返回按钮监听
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// 收件箱，发件箱
		receiveListBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.receive_email);
		sendListBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.send_email);
		if(emailType==0){
			receiveListBtn.setBackgroundResource(R.drawable.select_yes_latest);
			sendListBtn.setBackgroundResource(R.drawable.select_no_hottest);
		}else{
			receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
			sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
		}
		receiveListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				receiveListBtn.setBackgroundResource(R.drawable.select_yes_latest);
				sendListBtn.setBackgroundResource(R.drawable.select_no_hottest);

				// Pulling is turned off while the new box loads; onPostExecute sets the mode back
				// to BOTH.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				//初始化列表数据
				emailList.clear();
				adapter.notifyDataSetChanged();
				begin = 0;						//邮件记录数初始
				rl.setVisibility(View.VISIBLE);			//显示加载布局
				emailType = 0;
				getData("up", emailType);
			}
		});

		sendListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
				sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
				
				begin = 0;
				emailList.clear();
				adapter.notifyDataSetChanged();
				rl.setVisibility(View.VISIBLE);
				emailType = 1;
				getData("up", emailType);
			}
		});
		
		Button writeBtn = (Button) actionBar.getCustomView().findViewById(R.id.write_email);
		writeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "跳转到写邮件界面");
				Intent intent = new Intent();
				intent.setClass(getActivity(), EmailWrite.class);
				// Request code 2 is what onActivityResult checks for.
				startActivityForResult(intent, 2);
			}
		});
	}
	
	// 初始化Adapter
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new EmailListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}
	
	

	// 异步从后台获取邮件列表
	private void getData(final String how, final int email_type) {
		// The captured number makes this task stale once another getData starts, e.g. switching
		// boxes while load 1 runs sets lastLoad to 2, so load 1's result is dropped. begin is read
		// when the background work runs, not when this call is made.
		final int load = ++lastLoad;
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// Only types 0 and 1 query the service; any other value leaves resultList empty.
				if (email_type == 0) 
					resultList = soapUtils.get("getReceiveEmailList", myUser.getUserMyId(), myUser.getUserType(), begin, size);
				else if (email_type == 1)
					resultList = soapUtils.get("getSendEmailList", myUser.getUserMyId(), myUser.getUserType(), begin, size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(load != lastLoad)		//已切换列表或重新加载，丢弃这次旧的结果
					return;
				rl.setVisibility(View.GONE);
				// "up" replaces the list and "down" appends; both add the row count to begin.
				// Example: begin 0 with 20 rows gives 20, then a "down" returning 7 rows gives 27.
				if(how.equals("up")){
					emailList.clear();
					begin = begin+resultList.size();
				}else{
					begin = begin+resultList.size();
				}
				for(int i=0; i<resultList.size(); i++){
					emailList.add(resultList.get(i));
				}
				adapter.notifyDataSetChanged();

				mPullToRefreshListView.onRefreshComplete();
				// Re-enables pulling at both ends after every accepted load, including one that
				// returned no rows.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}

		}.execute();
	}

	// Email List适配器
	class EmailListAdapter extends SimpleAdapter {
		/**
		 * Passes no layout or field mapping to SimpleAdapter because getView builds every row
		 * itself; data is the same list object as emailList, so changes there show after
		 * notifyDataSetChanged.
		 */
		private final Context context;
		private ViewHolder viewHolder;
		private List<Map<String, Object>> data;

		public EmailListAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their holder in the tag, so the three child lookups happen once
			// per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.email_item, null, true);
				viewHolder.nameTv = (TextView) convertView.findViewById(R.id.name);
				viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeTv = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, Object> emailMap = data.get(position);
			int em_ReceiveStatus;
			// Received mail shows the sender and is bold while unread; sent mail shows the
			// receiver and is never bold. Bold is set both ways because a recycled row keeps its
			// earlier paint state.
			if(emailType==0){
				em_ReceiveStatus = FormatUtils.getSoapInt(emailMap.get("em_ReceiveStatus"));
				viewHolder.nameTv.setText(sender_lable+FormatUtils.getSoapString(emailMap.get("em_SenderName")));
				viewHolder.titleTv.setText(FormatUtils.getSoapString(emailMap.get("em_Topic")));
				viewHolder.timeTv.setText(FormatUtils.getSoapString(emailMap.get("em_SendTime")));
				if(em_ReceiveStatus==0){
					viewHolder.nameTv.getPaint().setFakeBoldText(true);
					viewHolder.titleTv.getPaint().setFakeBoldText(true);
					viewHolder.timeTv.getPaint().setFakeBoldText(true);
				}else{
					viewHolder.nameTv.getPaint().setFakeBoldText(false);
					viewHolder.titleTv.getPaint().setFakeBoldText(false);
					viewHolder.timeTv.getPaint().setFakeBoldText(false);
				}
			}else if(emailType==1){
				viewHolder.nameTv.getPaint().setFakeBoldText(false);
				viewHolder.titleTv.getPaint().setFakeBoldText(false);
				viewHolder.timeTv.getPaint().setFakeBoldText(false);
				viewHolder.nameTv.setText(receiver_lable+FormatUtils.getSoapString(emailMap.get("em_ReceiverName")));
				viewHolder.titleTv.setText(FormatUtils.getSoapString(emailMap.get("em_Topic")));
				viewHolder.timeTv.setText(FormatUtils.getSoapString(emailMap.get("em_SendTime")));
			}
				
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView nameTv;
		TextView titleTv;
		TextView timeTv;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a send from the write screen opened with code 2, with returned data, switches to
		// the sent box and reloads page one.
		if(requestCode==2 && resultCode==EmailWrite.RESULT_SEND_EMAIL){
			if(data!=null){
				begin = 0;
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				rl.setVisibility(View.VISIBLE);
				emailType = 1;
				receiveListBtn.setBackgroundResource(R.drawable.select_no_latest);
				sendListBtn.setBackgroundResource(R.drawable.select_yes_hottest);
				getData("up", emailType);
			}
		}
	}
	
	//异步标记该邮件为已读
	private void readEmail(final int em_ID) {
		// Success means only that the service returned a non-null map; the result is just logged,
		// and the status already set in memory is not rolled back on failure.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result;
				SoapUtils soapUtils = new SoapUtils();
				Map<String, Object> map = soapUtils.getMapByMap("readEmail", em_ID, myUser.getUserType(), myUser.getUserMyId());
				if(map!=null)
					result = true;
				else
					result = false;
				return result;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if(success)
					Log.d(TAG, "邮件阅读状态更新成功");
				else
					Log.d(TAG, "邮件阅读状态更新失败");
			}
		}.execute((Void) null);
	}
}
