/*
 * Shows a paged list of forums for the signed-in user; tapping one opens EssaysListActivity for
 * that forum. getData calls the SOAP method getForumList on a worker thread with the user's
 * campus, ssid, id and type and a begin/size window, then merges the rows into dataList, which the
 * SimpleAdapter shows. Pull-down and refreshList reset begin to zero and replace the rows, while
 * pull-up appends and moves begin forward by the rows received. initData must run before initView,
 * since initView starts the first load.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForumListActivity extends Activity implements View.OnClickListener {
	private static String TAG = "ForumListActivity";
	
	private ActionBar actionBar;
	private List<Map<String, Object>> dataList;
	private SimpleAdapter adapter;
	private MyApplication app;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Offset of the next forum row to request; it grows by each page's row count.
	 */
	private int begin = 0;
	private int size = 20;
	private RelativeLayout rl;
	private User myUser;
	private ProgressDialog dg;
	private Map<String, Object> selectedMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		// initData comes before initView because the first load at the end of initView reads
		// myUser and dataList.
		initData();
		initCustomActionBar();
		initDg();
		initView();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			this.finish();
			break;		
		}
	}
	
	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();
	}
	
	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}
	
	/**
	 * 自定义actionBar布局初始化
	 */
	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		
		TextView titleTv = (TextView) actionBar.getCustomView()
				.findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.
				title_activity_forum_list);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.back);
		backBtn.setOnClickListener(this);
	}
	
	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(
				R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Header shown means pull-down: restart at offset 0 and replace the list.
						// Otherwise pull-up loads the next page from begin and appends it.
						if (refreshView.isHeaderShown()) {
							begin = 0;
							getData(0);
						} else {
							getData(1);
						}
					}
				});
		
		initAdapter(mPullToRefreshListView, dataList);
		mPullToRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position is one ahead of the dataList index, so the offset skips the
						// leading header row; the chosen row is kept in selectedMap for
						// goEssaysActivity.
						selectedMap = dataList.get(position - 1);
						goEssaysActivity();
					}
				});
		
		refreshList();
	}
	
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		// 生成适配器，数组===》ListItem
		adapter = new SimpleAdapter(ForumListActivity.this, list,
				R.layout.item_forum,
				new String[] { "topic", "introduce", "user_Name", "creTime", "e_number" },
				new int[] { R.id.forum_topic, R.id.forum_introduce, R.id.my_name,
						R.id.forum_time, R.id.essays_count});
		listview.setAdapter(adapter);
	}
	
	private void getData(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				
				// Reads begin on the worker thread at the time it runs, not when getData was
				// called.
				resultList = soapUtils.get("getForumList", 
						myUser.getCampusID(), myUser.getSsid(),
						myUser.getUserMyId(), myUser.getUserType(), begin,
						size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				// Failure leaves both dataList and begin unchanged, so the rows already shown
				// stay.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(ForumListActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					
					mPullToRefreshListView.onRefreshComplete();
					
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(ForumListActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
					
					// Only a reload clears the list on an empty result; an empty pull-up keeps the
					// rows.
					if (refreshType == 0) {
						dataList.clear();
					}
					
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					
				} else {
					if (refreshType == 0) {
						dataList.clear();
					}
					
					// A full page of 20 loaded from begin 0 moves begin to 20, the start of the
					// next pull-up.
					begin += resultList.size();
					
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}
					
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}.execute();
	}
	
	private void refreshList() {
		// Shows rl until onPostExecute hides it, whatever the load outcome.
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
	
	private void goEssaysActivity() {
		Intent intent = new Intent(this, EssaysListActivity.class);
		// The forum's "id" value is converted with FormatUtils.getSoapInt and passed as the int
		// extra "forumID".
		int forumID = FormatUtils.getSoapInt(selectedMap.get("id"));
		intent.putExtra("forumID", forumID);
		this.startActivity(intent);
	}
}
