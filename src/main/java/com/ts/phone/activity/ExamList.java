/*
 * Shows a pull-to-refresh list of exams fetched from a SOAP service, and opens HListActivity for
 * the tapped exam. onCreate sets up the title bar, the empty view and a progress dialog, reads the
 * class ids from the intent when the user type is 1, and then calls getData. A pull on the list
 * header calls getData again. getData runs the SOAP call off the main thread, choosing the method
 * by user type. Back on the main thread it adds a formatted date range to each row, binds the rows
 * to a SimpleAdapter and keeps them in mList for the click handler.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExamList extends Activity implements View.OnClickListener {
	private static final String TAG = "ExamList";
	private PullToRefreshListView listView;
	private ProgressDialog dg;
	private ImageView back;
	/**
	 * Assigned only when the user type is 1. For other users both ids stay null and are still
	 * forwarded as null extras to HListActivity.
	 */
	private String mCs_id;
	private String mCl_id;
	private MyApplication app;
	/**
	 * Rows from the most recent load, replaced in onPostExecute and indexed by the item click
	 * handler.
	 */
	private List<Map<String, Object>> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examlist);

		// 自定义标题栏
		TextView title = (TextView) findViewById(R.id.clszuoye_head_title);
		back = (ImageView) findViewById(R.id.clszuoye_back);
		ImageView refresh = (ImageView) findViewById(R.id.clszuoye_head_refresh);
		refresh.setVisibility(View.GONE);
		back.setOnClickListener(this);
		title.setText("考试列表");

		// 获取考试列表
		listView = (PullToRefreshListView) findViewById(R.id.refresh_item);
		TextView emptyView = new TextView(this);
		emptyView.setText("暂无数据");
		listView.setEmptyView(emptyView);

		// One dialog is reused by every load. Because it cannot be cancelled, the user waits until
		// onPostExecute dismisses it.
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);

		app = MyApplication.getInstance();
		app.addActivity(this);

		// 判断是学生还是老师
		// 如果老师来看，想要知道考试的班级编号、班级对应的考试编号
		if ( 1 == app.getUserInfo().getUserType()) {
			mCs_id = getIntent().getStringExtra("cs_id");
			mCl_id = getIntent().getStringExtra("cl_id");
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d(TAG, "position:" + position);

				Intent intent = new Intent(ExamList.this, HListActivity.class);
				intent.putExtra("cs_id", mCs_id);
				intent.putExtra("cl_id", mCl_id);
				// The refreshable list counts its pull header as position 0, so tapping the first
				// exam gives position 1 and reads mList.get(0).
				intent.putExtra("e_id", mList.get(position - 1).get("e_id").toString());
				startActivity(intent);
			}
		});
		
		//下拉刷新
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a header pull reloads. getData's onPostExecute calls onRefreshComplete to
				// hide the indicator.
				if (refreshView.isHeaderShown()) {
					getData(); // 下拉获取最新数据
				}
			}
		});

		getData();
	}

	/**
	 * 获取考试列表
	 */
	private void getData() {
		new AsyncTask<Void, Void, Void>() {

			// Starts empty and is replaced by the SOAP result in doInBackground. It is read only
			// in onPostExecute, on the main thread.
			List<Map<String, Object>> lts = new ArrayList<Map<String, Object>>();

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils uti = new SoapUtils();
				Log.d(TAG, "开始获取考试列表");
				// User type 1 sends the campus id and the class id taken from the intent. Other
				// users send the campus id, their own class id and their own user id.
				if (1 == app.getUserInfo().getUserType()) {
					lts = uti.get("getStuExam",
							app.getUserInfo().getCampusID(), mCl_id);
				} else {//学生个人成绩中使用
					lts = uti.get("getStuScoreExam", 
							app.getUserInfo().getCampusID(), 
							app.getUserInfo().getCl_id(), 
							app.getUserInfo().getUserMyId());
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				listView.onRefreshComplete();
				// Assigned even when the result is empty, so the click handler always indexes the
				// latest data.
				mList = lts;
				if (lts.size() > 0) {
					for (int i=0; i<lts.size(); i++) {
						//将下载的List做面适配，增加考试日期
						Object e_time = lts.get(i).get("e_time");
						Object e_EndTime = lts.get(i).get("e_EndTime");
						
						// If either timestamp is missing, examDate is blank. Otherwise each
						// timestamp is cut to its date part by FormatUtils.getOnlyDate, and the
						// two are joined with " 至 ".
						if (e_time == null || e_EndTime == null) {
							lts.get(i).put("examDate", "");
						} else {
							lts.get(i).put("examDate", 
									FormatUtils.getOnlyDate(e_time.toString()) + 
	                                " 至 " +
	                                FormatUtils.getOnlyDate(e_EndTime.toString()));
						}
					}
					
					// Each row of exam_list_item shows e_name in exam_name and the derived
					// examDate in exam_date.
					SimpleAdapter adapter = new SimpleAdapter(ExamList.this,
							lts,
							R.layout.exam_list_item, 
							new String[] {
									"e_name", 
									"examDate" }, 
							new int[] {
									R.id.exam_name, 
									R.id.exam_date });

					listView.setAdapter(adapter);
				} else {
					// Removing the adapter lets the empty view appear alongside the failure toast.
					listView.setAdapter(null);
					Util.t(ExamList.this, "数据获取失败!");
				}

			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clszuoye_back:
			finish();
			break;
		}
	}

}
