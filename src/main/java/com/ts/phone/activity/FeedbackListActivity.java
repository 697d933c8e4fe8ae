/*
 * Shows a paged, searchable list of feedback questions for the signed-in user, and lets the user
 * open a question or add a new one. Each load goes through getData, which calls the SOAP method
 * getTSQuestionList on a worker thread. It passes the user's school, id and type, the search text,
 * and a begin/size window, then merges the rows into dataList, the list the SimpleAdapter
 * displays. begin is shared paging state: refreshList and pull-down reset it to zero and replace
 * the list, while pull-up appends and advances it by the rows received. onCreate must fill the
 * user and list in initData before initView, because initView starts the first load.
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
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackListActivity extends Activity implements View.OnClickListener {
	private static String TAG = "FeedbackListActivity";
	
	private ActionBar actionBar;
	private List<Map<String, Object>> dataList;
	private SimpleAdapter adapter;
	private MyApplication app;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Offset of the next row to request; getData advances it by each page's row count, so after
	 * two full pages of 20 it is 40.
	 */
	private int begin = 0;
	/**
	 * Number of rows requested per call.
	 */
	private int size = 20;
	private RelativeLayout rl;
	private User myUser;
	private ProgressDialog dg;
	private Map<String, Object> selectedMap;
	private ClearEditText searchEt;
	private Button confirmSearchBtn;
	/**
	 * Filter text sent with each load. It is set only from the search field on confirm or
	 * pull-down, so it is still null for the first load, and pull-up pages keep the filter of the
	 * rows already shown.
	 */
	private String searchTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_essays_list);
		// initData must come first: initView ends with refreshList, whose load reads myUser and
		// dataList.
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
		case R.id.confirm_search:
			// Captures the field once, so later loads use this text until the next search or
			// pull-down.
			searchTitle = searchEt.getText().toString();
			refreshList();
			break;
		case R.id.addBtn:
			Intent intent = new Intent(this, AddContentActivity.class);
			// The same code is passed both as the extra and as the request code, which
			// onActivityResult matches.
			intent.putExtra("requestCode", AddContentActivity.REQUEST_INSERT_TSQUESIONT);
			intent.putExtra("hint", "请简要描述您的问题和意见");
			intent.putExtra("titleHint", "请输入问题的标题");
			intent.putExtra("title", "意见反馈");
			this.startActivityForResult(intent, AddContentActivity.REQUEST_INSERT_TSQUESIONT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reloads from offset zero whatever resultCode is, so the list is refreshed even when
		// adding was cancelled.
		if (AddContentActivity.REQUEST_INSERT_TSQUESIONT == requestCode) {
			refreshList();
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
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		
		TextView titleTv = (TextView) actionBar.getCustomView()
				.findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.
				title_activity_feedback_list);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.back);
		Button addBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.addBtn);
		addBtn.setText(getResources().getString(R.string.add_question));
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
	}
	
	private void initView() {
		confirmSearchBtn = (Button) findViewById(R.id.confirm_search);
		confirmSearchBtn.setOnClickListener(this);
		searchEt = (ClearEditText) findViewById(R.id.search_title);
		searchEt.setHint(getResources().getString(R.string.tsq_search_hint));
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(
				R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Header shown means pull-down: paging restarts at 0, the current search
						// text is picked up and the list is replaced. Otherwise pull-up appends
						// the next page from begin.
						if (refreshView.isHeaderShown()) {
							begin = 0;
							searchTitle = searchEt.getText().toString();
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
						// Positions are one ahead of dataList indexes, so row 1 maps to index 0;
						// the offset assumes one header row precedes the data.
						selectedMap = dataList.get(position - 1);
						Intent intent = new Intent();
						// The row map is wrapped in SerializableMap so it can travel in the Bundle
						// to FeedbackDetailActivity.
						SerializableMap myMap = new SerializableMap();
						myMap.setMap(selectedMap);
						Bundle bundle = new Bundle();
						bundle.putSerializable("map", myMap);
						intent.putExtras(bundle);
						intent.setClass(FeedbackListActivity.this,
								FeedbackDetailActivity.class);
						FeedbackListActivity.this.startActivity(intent);
					}
				});
		
		refreshList();
	}
	
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		// 生成适配器，数组===》ListItem
		adapter = new SimpleAdapter(FeedbackListActivity.this, list,
				R.layout.item_tsquestion,
				new String[] { "title", "myname", "qtime", "tsq_status" },
				new int[] { R.id.tsq_title, R.id.tsq_name, R.id.tsq_time,
						R.id.tsq_status });
		listview.setAdapter(adapter);
	}
	
	private void getData(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				
				
				// Runs on a worker thread and reads begin and searchTitle when it runs, not when
				// getData was called.
				resultList = soapUtils.get("getTSQuestionList", 
						myUser.getSchoolID(), myUser.getUserMyId(), 
						myUser.getUserType(), searchTitle, begin, 
						size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs for every outcome, hiding the area that refreshList made visible.
				rl.setVisibility(View.GONE);
				// On failure dataList and begin are left as they were, so the rows already shown
				// stay.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(FeedbackListActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					
					mPullToRefreshListView.onRefreshComplete();
					
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(FeedbackListActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
					
					// An empty pull-up keeps the existing rows; only an empty reload clears them.
					if (refreshType == 0) {
						dataList.clear();
					}
					
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					
				} else {
					if (refreshType == 0) {
						dataList.clear();
					}
					
					// Advances the offset before merging: a page of 20 loaded from begin 20 sets
					// begin to 40 for the next pull-up.
					begin += resultList.size();
					setTsqStatus(resultList);
					
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}
					
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}.execute();
	}
	
	/**
	 * Derives the display column "tsq_status" from the isflag value read with
	 * FormatUtils.getSoapInt: 0 gives the unreplied label, and any other value gives the replied
	 * label. The maps are changed in place before getData adds them to dataList.
	 */
	protected void setTsqStatus(List<Map<String, Object>> resultList) {
		for (Map<String, Object> map : resultList) {
			int isFlag = FormatUtils.getSoapInt(map.get("isflag"));
			if (isFlag == 0) {
				map.put("tsq_status", "未回复");
			} else {
				map.put("tsq_status", "已回复");
			}
		}
		
	}

	private void refreshList() {
		// Resets paging so the replacement list starts at the first row, then shows rl until
		// onPostExecute hides it.
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
}
