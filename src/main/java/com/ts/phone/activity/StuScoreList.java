/*
 * Shows the logged-in user's exam scores in an expandable list, one semester at a time, chosen
 * from a spinner. onCreate builds a custom action bar, the progress dialog and the list and
 * spinner listeners, then fetches the school's semesters in the background; a successful load
 * fills the spinner. Each spinner selection stores that semester's ss_id in selectedSsid and
 * starts a second background request for scores, whose rows go to ExamExpandListAdapter. Only one
 * group stays open at a time, because expanding a group collapses the group recorded in
 * tempPosition.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.ExamExpandListAdapter;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StuScoreList extends Activity {

	private ExpandableListView extListView;
	private MyApplication app;

	private ProgressDialog dg;

	private static final String TAG = "StuScoreList";

	/**
	 * Rows from getSemesters, each with ss_id and ss_name; spinner position i maps to row i.
	 */
	private List<Map<String, Object>> mySemesterData;

	private ActionBar actionBar;
	
	private Spinner mySemesterSp;
	/**
	 * Written in onItemSelected just before getExamList starts, and read by that task's background
	 * request.
	 */
	private int selectedSsid;
	
	// 上次展开的Group
	private int tempPosition = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_scorelist);
		initData();
		intiView();
	}

	private void initData() {
	}

	/****************************************************************************************
	 * 初始化view 相关的list view
	 * 
	 ****************************************************************************************/
	private void intiView() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		initCustomActionBar();
		
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
		
		mySemesterSp = (Spinner) findViewById(R.id.exam_semester_sp);
		
		extListView = (ExpandableListView) findViewById(R.id.exam_expandList);
		extListView.setGroupIndicator(null);
		extListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Example: group 0 is open and the user expands group 2, so group 0 collapses and
				// tempPosition becomes 2; since tempPosition starts at 0, a first expansion of
				// group 0 collapses nothing.
				if (tempPosition != groupPosition) {
					// 展开的Group和上次展开的Group不是同一个，就把上次展开的Group闭合。
					// 如果想展开多个Group的话，把此代码注释掉就可以了
					extListView.collapseGroup(tempPosition);
				}
				tempPosition = groupPosition;
			}

		});
		// 闭合
		extListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		// 点击
		extListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				v.invalidate();
				v.postInvalidate();
				// Returning false lets the list expand or collapse the group itself; the
				// invalidate calls only request a redraw of the tapped row.
				return false;
			}
		});
		
		mySemesterSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// ss_id of the selected row, read with FormatUtils.getSoapInt.
				selectedSsid = FormatUtils.getSoapInt(mySemesterData.get(position).get("ss_id"));
				getExamList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The semester request is the only fetch started here; score requests follow only from
		// spinner selections.
		getSemester();
		
	}
	
	private void initCustomActionBar() {
		actionBar = getActionBar();
		// With only DISPLAY_SHOW_CUSTOM set, the bar shows the top_center_back_bar layout, whose
		// back button finishes the activity.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = this.getResources().getString(R.string.title_score_list);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void getSemester() {
		new AsyncTask<Void, Void, Void>() {

			SoapUtils soapUtils = new SoapUtils();

			protected void onPreExecute() {
				dg.show();
			}

			protected Void doInBackground(Void... params) {
				// Semesters for the user's school, requested with a second argument of 1.
				mySemesterData = soapUtils.get("getSemesters", app
					.getUserInfo().getSchoolID() ,1);
				
				return null;
			}

			protected void onPostExecute(Void result) {
				dg.dismiss();
					// A load failure or an empty result each show a toast and leave the spinner
					// without items; any other outcome fills the spinner.
					if (soapUtils.getError()==SoapUtils.EC_LOAD_FAILURE) {
						Toast.makeText(StuScoreList.this, "数据加载失败",Toast.LENGTH_SHORT).show();
					} else if (soapUtils.getError()==SoapUtils.EC_LOAD_EMPTY) {
						Toast.makeText(StuScoreList.this, "暂无数据",Toast.LENGTH_SHORT).show();
					} else {
						initSpinner();
					}
			}

		}.execute();
	}
	
	/**
	 * Names are added in mySemesterData order, so a spinner position is also the index
	 * onItemSelected uses.
	 */
	private void initSpinner() {

		List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < mySemesterData.size(); i++) {
			nameList.add(FormatUtils.getSoapString(mySemesterData.get(i).get("ss_name")));
		}
		setSpinnerAdapter(nameList, mySemesterSp); // 适配spinner;

	}
	
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 设置下拉列表风格
		// Setting the adapter makes the spinner select position 0, which fires onItemSelected and
		// loads the first semester's scores.
		spin.setAdapter(spAdapter);
	}
	
	private void getExamList() {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> lts = new ArrayList<Map<String,Object>>();
			protected void onPreExecute() {
				dg.show();
			}

			protected Void doInBackground(Void... params) {
				SoapUtils uti = new SoapUtils();
				// Scores are queried by the user's campus, the user's class, the selected semester
				// and the user's own id.
				lts = uti.get("getStuScoreList", app.getUserInfo().getCampusID(),app
						.getUserInfo().getCl_id(),selectedSsid,app.getUserInfo().getUserMyId());
				Log.d(TAG, "成绩列表数据："+lts);
				return null;
			}

			protected void onPostExecute(Void result) {
				dg.dismiss();
				// When rows come back, a new adapter replaces the previous semester's list; when
				// none do, a message is shown and the old list stays on screen.
				if (lts.size() > 0) {
					ExamExpandListAdapter adapter = new ExamExpandListAdapter(StuScoreList.this, lts);
					extListView.setAdapter(adapter);
				} else {
					Util.t(StuScoreList.this, "暂无考试数据!");
				}
			}

		}.execute();
	}
	
}
