/*
 * Lists the students of a class (cl_id from the launching intent) in a pull-to-refresh list with
 * checkboxes, loaded by the "searchMyStuList" SOAP call and filtered by an optional search key.
 * Tapping a row or the select-all box flips the "isDone" flag in the student maps.
 * notifySelectedStu then rebuilds semicolon-joined strings of the selected names and s_myid
 * values. The confirm button passes these strings to one of four add screens, chosen by
 * goActivityType from the intent. The handlers read myStuList directly, so they rely on a
 * completed load.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.MyStuListAdapter;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.List;
import java.util.Map;

public class SelectStuActivity extends Activity implements View.OnClickListener {
	
	private ProgressDialog dg;
	private ActionBar actionBar;
	private LinearLayout mainView;
	private Button addBtn;
	private Button confirmSearchBtn;
	private ClearEditText searchUserEt;
	private CheckBox allCheckBox;
	private PullToRefreshListView myStuListView;
	private TextView curSelectedStuTv;
	
	private MyApplication app;
	private Bundle bundle;
	
	private String cl_id;
	private String cs_id;
	
	private MyStuListAdapter stuListAdapter;
	private List<Map<String, Object>> myStuList;
	private String key;
	private String selectedStuNames;  //当前选中的所有学生
	/**
	 * Starts empty, so confirming before any selection sends an empty id string; selectedStuNames
	 * stays null until notifySelectedStu first runs.
	 */
	private String selectedStuMyids = ""; 
	
	private User myUser;
	
	/**
	 * Read from the intent extras with default 0, which matches none of the four constants, so
	 * confirm then opens nothing.
	 */
	private int goActivityType;
	// 跳转类型：添加随堂成长
	public final static int GO_ADD_STUGROWTH = 1;
	// 跳转类型：添加考勤记录
	public final static int GO_ADD_ATTENDANCE_RECORD = 2;
	// 跳转类型：添加课堂表现
	public final static int GO_ADD_CLASS_PERFORMANCE = 3;
	// 跳转类型：添加教学活动
	public final static int GO_ADD_COMMON_ACTIVITY = 4;
	
	private static String TAG = "SelectStuActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_handcase);
		
		initData();
		initCustomActionBar();
		
		mainView = (LinearLayout) findViewById(R.id.workhandcase_main);
		// Kept hidden until showMyStuList runs after the first load finishes.
		mainView.setVisibility(View.INVISIBLE);
		allCheckBox = (CheckBox) findViewById(R.id.all_isCheck);
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the same flag into every student map, then recomputes the selection text
				// before redrawing.
				for (Map<String, Object> map : myStuList) {
					map.put("isDone", isChecked);
				}
				notifySelectedStu();
				stuListAdapter.notifyDataSetChanged();
			}
		});
		curSelectedStuTv = (TextView) findViewById(R.id.hand_status_tv);
		myStuListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		confirmSearchBtn = (Button) findViewById(R.id.confirm_search_user);
		searchUserEt = (ClearEditText) findViewById(R.id.search_user_edit);
		searchUserEt.clearFocus();
		confirmSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The key stays null for the first load in onCreate; each search replaces the
				// whole list.
				key = searchUserEt.getText().toString();
				getMyStuList();
			}
		});
		
		initDg();
		
		getMyStuList();
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent;
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		// 确定跳转，并把选择的学生传值给相应的activity
		case R.id.addBtn:
			intent = new Intent();
			// Every target gets the selected s_myid string; the class-performance and
			// common-activity screens also get the names, and each target gets one id from the
			// intent (cs_id, csc_id or cl_id).
			switch (goActivityType) {
			case GO_ADD_STUGROWTH:
				intent.setClass(this, AddStuGrowthActivity.class);
				intent.putExtra("s_myids", selectedStuMyids);
				intent.putExtra("cs_id", cs_id);
				startActivity(intent);
				break;
				
			case GO_ADD_ATTENDANCE_RECORD:
				intent.setClass(this, AddAttendanceRecordActivity.class);
				intent.putExtra("s_myids", selectedStuMyids);
				intent.putExtra("cs_id", cs_id);
				startActivity(intent);
				break;

			case GO_ADD_CLASS_PERFORMANCE:
				intent.setClass(this, AddClassPerActivity.class);
				intent.putExtra("s_myids", selectedStuMyids);
				intent.putExtra("s_names", selectedStuNames);
				intent.putExtra("cs_id", cs_id);
				intent.putExtra("csc_id", bundle.getString("csc_id"));
				startActivity(intent);
				break;
			case GO_ADD_COMMON_ACTIVITY:
				intent.setClass(this, AddCommonAcActivity.class);
				intent.putExtra("s_myids", selectedStuMyids);
				intent.putExtra("s_names", selectedStuNames);
				intent.putExtra("cl_id", cl_id);
				startActivity(intent);
				break;
			}
			break;
		}	
	}
	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		
		myUser = app.getUserInfo();
		
		bundle = getIntent().getExtras();
		// Assumes the launching intent carries extras; bundle is also read again on confirm for
		// csc_id.
		goActivityType = bundle.getInt("goActivityType", 0);
		
		cl_id = bundle.getString("cl_id");
		cs_id = bundle.getString("cs_id");
	}
	
	private void initDg() {

		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}
	
	private void initCustomActionBar() {
		
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView)actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = "选择学生";
		titleTv.setText(title);
		Button backBtn = (Button)actionBar.getCustomView().findViewById(R.id.back);
		addBtn = (Button)actionBar.getCustomView().findViewById(R.id.addBtn);
		addBtn.setText("确定");
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
	}
	
	/**
	 * 用MyStuListAdapter显示学生列表，点击条目切换该学生的选中状态
	 */
	private void showMyStuList() {
		
		mainView.setVisibility(View.VISIBLE);
		allCheckBox.setVisibility(View.VISIBLE);
		// A new adapter is built on every load, so any check state from an earlier search is
		// dropped along with the old maps.
		stuListAdapter = new MyStuListAdapter(this, myStuList);
		stuListAdapter.setCheckBoxShow(true);
		
		// 添加考勤记录时不显示状态
		if (GO_ADD_ATTENDANCE_RECORD == goActivityType) {
			stuListAdapter.setStatusShow(false);
		}
		
		myStuListView.setAdapter(stuListAdapter);
		myStuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				
				// The click position is one ahead of the data index, so list position 1 maps to
				// myStuList index 0.
				boolean isDone = FormatUtils.getSoapBoolean(myStuList.get(position-1).get("isDone"));
				myStuList.get(position-1).put("isDone", !isDone);
				stuListAdapter.notifyDataSetChanged();
				notifySelectedStu();
			}
		});
	}
	
	private void getMyStuList() {
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			SoapUtils soapUtils = new SoapUtils();
			
			@Override
			protected Void doInBackground(Void... params) {
				// Replaces the list from the background thread; showMyStuList binds it in
				// onPostExecute.
				myStuList =  soapUtils.get("searchMyStuList", cl_id, key);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// All three branches show the list and differ only in the toast, so a failed or
				// empty load still reveals the main view.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(SelectStuActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					showMyStuList();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(SelectStuActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					showMyStuList();
				} else {
					// 显示学生列表
					showMyStuList();
				}
			}
		};
		asyncTask.execute();
	}
	
	private void notifySelectedStu() {
		
		// Rebuilt from scratch each time; with students A and B checked, the names become "A;B;",
		// each followed by a semicolon, and the ids follow the same pattern.
		selectedStuNames = "";
		selectedStuMyids = "";
		for (Map<String, Object> map : myStuList) {
			boolean isDone = FormatUtils.getSoapBoolean(map.get("isDone"));
			if (isDone) {
				selectedStuNames += FormatUtils.getSoapString(map.get("s_name"))+";";
				selectedStuMyids += FormatUtils.getSoapString(map.get("s_myid"))+";";
			}
		}
		curSelectedStuTv.setText("当前选中学生：" + selectedStuNames);
	}
}
