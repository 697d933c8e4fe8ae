/*
 * Lists growth-entry statistics for a date range at one of four levels chosen by the requestCode
 * extra: teacher, grade, class or student. initData reads the extras, then initView pairs an
 * adapter with a presenter for that level and starts the load. The presenter reports back through
 * onGetDataList, which refills the shared dataList. Grade and class rows open this same activity
 * one level lower, passing on the same start and end days plus the tapped row's id, so grade leads
 * to class and class leads to student.
 */
package com.ts.phone.staticgrowth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.impl.IBaseListView;
import com.ts.phone.impl.IBasePresenter;
import com.ts.phone.model.User;
import com.ts.phone.staticgrowth.adapter.StaAllGrowthAdapter;
import com.ts.phone.staticgrowth.adapter.StaGradeGrowthAdapter;
import com.ts.phone.staticgrowth.presenter.StaClassGrowthInputPresenterCompl;
import com.ts.phone.staticgrowth.presenter.StaGradeGrowthInputPresenterCompl;
import com.ts.phone.staticgrowth.presenter.StaGrowthInputPresenterCompl;
import com.ts.phone.staticgrowth.presenter.StaStuGrowthInputPresenterCompl;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaGrowInputActivity extends Activity implements IBaseListView {

	private static final String TAG = "StaGrowInputActivity";
	private ListView listView;
	private MyApplication app;
	private User myUser;
	/**
	 * Rows are maps keyed by field names from the presenter. The same list instance is given to
	 * the adapter, and the item click handler reads "s_id" and "s_name" from it by position.
	 */
	private List<Map<String, Object>> dataList;
	private Bundle myBundle;
	private ActionBar actionBar;
	private View loadingView;
	private String startDay, endDay, activityTitle;
	private IBasePresenter presenter;
	private BaseAdapter adapter;
	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_listview);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onGetDataList(List<Map<String, Object>> datas) {
		// The list is updated in place instead of being replaced, so the adapter keeps the
		// instance it was built with. A null or empty result leaves the previous rows, hides the
		// loading view and shows a short toast.
		if (datas != null && datas.size() > 0) {
			dataList.clear();
			dataList.addAll(datas);
			adapter.notifyDataSetChanged();
		} else {
			loadingView.setVisibility(View.GONE);
			Util.t(this, "暂无数据！");
		}
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();
		myBundle = this.getIntent().getExtras();
		requestCode = myBundle.getInt("requestCode");
		startDay = myBundle.getString("startDay");
		endDay = myBundle.getString("endDay");
		activityTitle = myBundle.getString("title");
		Log.d(TAG, "requestCode:" + requestCode);
	}

	private void initView() {
		initCustomActionBar();
		listView = (ListView) findViewById(R.id.simple_listview);
		ViewGroup myView = (ViewGroup) findViewById(R.id.layout_listview);
		// Inflated against the list's parent but not attached here. It is then added centered to
		// fill that parent and registered as the list's empty view, so the ListView shows it only
		// while the adapter has no rows.
		loadingView = LayoutInflater.from(this).inflate(
				R.layout.item_empty_view, myView, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		myView.addView(loadingView, params);
		listView.setEmptyView(loadingView);
		// The teacher level uses its own adapter, which is given the user's tloginlen parsed as an
		// int. The other three levels share StaGradeGrowthAdapter and differ only in the label
		// text and in the extra id their presenter filters by: g_id for classes, cl_id for
		// students.
		if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_TEA_GROWTH) {
			adapter = new StaAllGrowthAdapter(this, dataList,
					Integer.parseInt(myUser.getTloginlen()));
			presenter = new StaGrowthInputPresenterCompl(this, this, startDay,
					endDay);
		} else if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH) {
			adapter = new StaGradeGrowthAdapter(this, dataList, "年级名称:");
			presenter = new StaGradeGrowthInputPresenterCompl(this, this,
					startDay, endDay);
		} else if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_CLASS_GROWTH) {
			adapter = new StaGradeGrowthAdapter(this, dataList, "班级名称:");
			presenter = new StaClassGrowthInputPresenterCompl(this, this,
					startDay, endDay, myBundle.getString("g_id"));
		} else if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_STU_GROWTH) {
			adapter = new StaGradeGrowthAdapter(this, dataList, "学生姓名:");
			presenter = new StaStuGrowthInputPresenterCompl(this, this,
					startDay, endDay, myBundle.getString("cl_id"));
		}
		listView.setAdapter(adapter);
		// Made visible before loading so it covers the list until the first result arrives.
		loadingView.setVisibility(View.VISIBLE);
		presenter.loadDatas();
		initListviewItemClick();
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		titleTv.setText(activityTitle);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initListviewItemClick() {
		// Only grade and class rows drill down; teacher and student lists get no item click
		// listener.
		if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH
				|| requestCode == StaticTimeFilterActivity.REQUEST_STATIC_CLASS_GROWTH) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle bundle = new Bundle();
					bundle.putString("startDay", startDay);
					bundle.putString("endDay", endDay);
					// Starts a new instance of this activity instead of reusing this one, so back
					// returns to the previous level's list.
					Intent intent = new Intent(StaGrowInputActivity.this,
							StaGrowInputActivity.class);
					if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH) {
						String g_id = FormatUtils
								.getSoapString(dataList.get(position).get("s_id"));
						String g_name = FormatUtils
								.getSoapString(dataList.get(position).get("s_name"));
						bundle.putString("g_id", g_id);
						// The new screen's title is the tapped row's name followed by a fixed
						// suffix.
						bundle.putString("title", g_name + "录入统计");
						bundle.putInt("requestCode",
								StaticTimeFilterActivity.REQUEST_STATIC_CLASS_GROWTH);
					} else if (requestCode == StaticTimeFilterActivity.REQUEST_STATIC_CLASS_GROWTH) {
						String cl_id = FormatUtils
								.getSoapString(dataList.get(position).get("s_id"));
						String cl_name = FormatUtils
								.getSoapString(dataList.get(position).get("s_name"));
						bundle.putString("cl_id", cl_id);
						bundle.putString("title", cl_name + "录入统计");
						bundle.putInt("requestCode",
								StaticTimeFilterActivity.REQUEST_STATIC_STU_GROWTH);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
}
