/*
 * Lists the student's assignments for one selected course and one of two assignment types, with
 * pull-down refresh and pull-up paging, and opens StuWorkDetailActivity for a tapped row. On start
 * the course list is fetched in the background; filling the spinner fires its selection callback,
 * which sets selectedSjId and calls refreshList. refreshList resets the paging offset, empties the
 * list and calls getData(0), which loads one page of up to size rows and appends it to dataList.
 * WorkAdapter renders that same list instance, so each change is followed by notifyDataSetChanged.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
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
import com.ts.phone.util.Util;
import com.ts.phone.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StuWorkListActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "StuWorkListActivity";

	private ActionBar actionBar;

	private PullToRefreshListView mPullToRefreshListView;
	private RelativeLayout rl;
	private WorkAdapter adapter;
	private List<Map<String, Object>> dataList;

	private MyApplication app;

	private Button previewWorkBtn;// 课前预习
	private Button homeworkBtn;// 家庭作业
	
	/**
	 * Indexed by curType, so PREVIEWWORK and HOMEWORK must stay 0 and 1 to match this label order.
	 */
	private String[] typeNames = { "课前预习", "家庭作业" };
	private int curType;							// 当前作业类型
	public static final int PREVIEWWORK = 0;		// 课前预习
	public static final int HOMEWORK = 1;			// 家庭作业
	
	private Spinner myCourseSp;
	
	private ProgressDialog dg;

	private User myUser;
	
	private int selectedSjId;		// 选择的课程id

	/**
	 * begin is the server offset of the next page; it is reset to 0 on every refresh and advanced
	 * by the number of rows each successful load returns.
	 */
	private int begin = 0;			// 开始条目数
	private int size = 20;			// 加载数据数目
	private AsyncTask<Void, Void, Void> dataTask;	// 最近的列表请求，切换或刷新时取消，未返回时不再加载更多

	private List<Map<String, Object>> myCourseData;
	
	private Map<String,Object> selectedMap;		// 选择的条目内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stuworklist);
		app = MyApplication.getInstance();
		app.addActivity(this);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips the reload while the list is still empty, so the first load comes from the
		// spinner. On returning from the detail screen the list is reloaded from offset 0, which
		// re-reads each row's status.
		if (dataList.size() > 0) {
			refreshList();
		}

	}

	// 方法：onclick事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.previewwork_btn:
			// Each type button swaps both button backgrounds and reloads from the first page for
			// the new type.
			previewWorkBtn.setBackgroundResource(R.drawable.select_yes_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_no_hottest);
			curType = PREVIEWWORK;
			refreshList();
			break;
		case R.id.homework_btn:
			previewWorkBtn.setBackgroundResource(R.drawable.select_no_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			curType = HOMEWORK;
			refreshList();
			break;
		}
	}

	/**
	 * 方法：初始化视图
	 */
	private void initView() {
		initCustomActionBar();
		
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");

		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
		
		myCourseSp = (Spinner) findViewById(R.id.my_subject_sp);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		rl = (RelativeLayout) findViewById(R.id.rl);

		// BOTH enables pull-down at the top and pull-up at the bottom, and onRefresh tells them
		// apart with isHeaderShown.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts at offset 0 and replaces the rows (refreshType 0);
						// pull-up keeps begin and appends the next page (refreshType 1).
						if (refreshView.isHeaderShown()) {
							begin = 0;
							getData(0);
						} else {
							getData(1);
						}

					}
				});

		initAdapter(mPullToRefreshListView, dataList);
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The -1 turns the list position into a dataList index, so position 1 maps to the
				// first row.
				selectedMap = dataList.get(position - 1);
				// The type label is written into the row map itself because StuWorkDetailActivity
				// appends w_typeName to the subject. The map is handed over inside a
				// SerializableMap under the "map" key.
				selectedMap.put("w_typeName", typeNames[curType]);

				Intent intent = new Intent();
				SerializableMap sMap = new SerializableMap();
				sMap.setMap(selectedMap);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", sMap);
				intent.putExtras(bundle);
				intent.setClass(StuWorkListActivity.this,
						StuWorkDetailActivity.class);
				startActivity(intent);
			}
		});
		
		myCourseSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinner rows are built from myCourseData in order, so the position indexes it
				// directly.
				selectedSjId = FormatUtils.getSoapInt(myCourseData.get(position).get("sj_id"));
				refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Course loading comes last, so the adapter, overlay and listeners already exist when the
		// spinner selection triggers refreshList.
		getWorkCourse();
	}
	
	/**
	 * 
	 * 方法：init数据
	 */
	private void initData() {
		myUser = app.getUserInfo();
		// Created once and never replaced, because the adapter built in initView keeps this same
		// reference.
		dataList = new ArrayList<Map<String, Object>>();
		curType = PREVIEWWORK;
	}
	
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new WorkAdapter(this, list);
		listview.setAdapter(adapter);
	}
	
	private void getWorkCourse(){
		new AsyncTask<Void, Void, Void>() {
			// Each task gets its own SoapUtils, so getError reports on this call only.
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread, and the field is read in onPostExecute on the UI thread
				// after it is set.
				myCourseData = soapUtils.get("getStuCourse",
						myUser.getCampusID(), myUser.getCl_id(),
						myUser.getSsid());

				return null;
			}

			// Only a successful load fills the spinner. On failure or an empty result a toast is
			// shown, selectedSjId stays 0 and no list load starts from here.
			@Override
			protected void onPostExecute(Void result) {
				// 1：请求失败，2：无数据
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuWorkListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuWorkListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				} else {
					initSpinner();
				}

			}
		}.execute();
	}
	
	private void initSpinner(){

		List<String> subjectNameList = new ArrayList<String>();
		for (int i = 0; i < myCourseData.size(); i++) {
			subjectNameList.add(FormatUtils.getSoapString(myCourseData.get(i).get("cr_name")));
		}

		setSpinnerAdapter(subjectNameList, myCourseSp);
		
		// Guards an empty course list. The spinner's selection callback also sets selectedSjId for
		// position 0 and starts the first load.
		if (myCourseData.size() > 0) {
			selectedSjId = FormatUtils.getSoapInt(myCourseData.get(0).get("sj_id"));
		}
	}
	
	/**
	 * 
	 * 方法：设置spinner适配器
	 */
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}
	
	private void getData(final int refreshType) {

		// Util.startLoad decides from the previous task and the refresh type whether this load may
		// start; when it returns false nothing is requested.
		if (!Util.startLoad(dataTask, refreshType, mPullToRefreshListView)) {
			return;
		}
		dataTask = new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				// The request carries curType, the user's getCl_id and getUserMyId values,
				// selectedSjId and the page window, for example begin 0 and size 20 for the first
				// page.
				resultList = soapUtils.get("getStuWorks", curType,
						myUser.getCl_id(), myUser.getUserMyId(), selectedSjId,
						begin, size);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The loading overlay shown by refreshList is hidden whatever the outcome.
				rl.setVisibility(View.GONE);
				// 1：请求失败，2：无数据
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuWorkListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					// On failure or an empty result, only a refresh (type 0) clears the rows, so a
					// failed pull-up leaves the pages already loaded in place. Every branch calls
					// onRefreshComplete to reset the pull indicator.
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuWorkListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {

					if (refreshType == 0) {
						dataList.clear();
					}

					// Paging example: a first page of 20 rows moves begin from 0 to 20, so the
					// next pull-up asks for rows starting at 20.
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
	
	private void initCustomActionBar() {

		actionBar = this.getActionBar(); // 获取到Activity的ActionBar
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); // 只显示自定义对象
		actionBar.setDisplayShowCustomEnabled(true); // 启用自定义对象
		actionBar.setCustomView(R.layout.activity_worklist_bar); // 设置自定义对象
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back); // 获取到自定义布局中的返回按钮
		backBtn.setOnClickListener(this);

		previewWorkBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.previewwork_btn);
		homeworkBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.homework_btn);
		Button addBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		addBtn.setVisibility(View.GONE);

		// The initial highlight follows curType, which initData has already set to PREVIEWWORK.
		if (curType == PREVIEWWORK) {
			previewWorkBtn.setBackgroundResource(R.drawable.select_yes_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_no_hottest);
		} else {
			previewWorkBtn.setBackgroundResource(R.drawable.select_no_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_yes_hottest);
		}

		previewWorkBtn.setOnClickListener(this);
		homeworkBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);

	}

	private void refreshList() {
		// begin must be reset before getData reads it. Clearing the rows and showing the overlay
		// before the request keeps rows of the previous type or course off screen meanwhile.
		begin = 0;
		dataList.clear();
		adapter.notifyDataSetChanged();
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
	
	/**
	 * Applies the same prefix stripping as StuWorkDetailActivity.initData, once per row, for the
	 * list badge.
	 */
	private String getWorkStatus(Map<String,Object> map){	
		return FormatUtils.getSoapString(map.get("answerInfo")).replace("作业情况：", "");//加此句是因后台返回带有此字符
	}
	
	/**
	 * SimpleAdapter supplies the count and item lookup over the shared data list. Because getView
	 * is fully overridden, the zero layout id and null from/to mappings are not used for rows.
	 */
	class WorkAdapter extends SimpleAdapter {

		private Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;

		public WorkAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each new row view is inflated once and its child views are cached in a ViewHolder on
			// the tag. The viewHolder field only holds the holder of the row currently being
			// bound.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_stu_work, null, true);
				
				viewHolder.wStatusTv = (TextView) convertView
						.findViewById(R.id.w_status);
				viewHolder.wTitleTv = (TextView) convertView
						.findViewById(R.id.w_title);
				viewHolder.wKeyTv = (TextView) convertView
						.findViewById(R.id.w_key);
				viewHolder.wSubjectTv = (TextView) convertView
						.findViewById(R.id.w_subject);
				viewHolder.wTimeTv = (TextView) convertView
						.findViewById(R.id.w_time);
				viewHolder.wEndTimeTv = (TextView) convertView
						.findViewById(R.id.w_endtime);
				
				viewHolder.badge = new BadgeView(context, viewHolder.wStatusTv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = data.get(position);
			
			viewHolder.wKeyTv.setText(getResources().getString(R.string.hw_key)
							+ FormatUtils.getSoapString(map.get("w_key")));
			// The type label comes from the current curType, not from the row. This matches
			// because switching type clears and reloads the list.
			viewHolder.wSubjectTv.setText(FormatUtils.getSoapString(map.get("sj_name"))
					+ typeNames[curType]);
			viewHolder.wTitleTv.setText(FormatUtils.getSoapString(map.get("w_name")));
			viewHolder.badge.setText(getWorkStatus(map));
			viewHolder.badge.show();
			
			viewHolder.wTimeTv.setText(getResources().getString(R.string.w_time)
					+ FormatUtils.getSoapString(map.get("w_time")));
			viewHolder.wEndTimeTv.setText(getResources().getString(R.string.w_endtime)
					+ FormatUtils.getSoapString(map.get("endTime")));
			
			return convertView;
		}

	}
	
	static class ViewHolder {
		TextView wTitleTv;
		TextView wKeyTv;
		TextView wSubjectTv;
		TextView wTimeTv;
		TextView wEndTimeTv;
		TextView wStatusTv;
		
		BadgeView badge;
	}
}
