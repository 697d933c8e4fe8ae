/*
 * Shows the logged-in student's grade rank for each exam in a chosen semester as a bar chart, and
 * opens a detail screen when a bar is tapped. On start it sets up the chart and title bar, then
 * loads the school's semesters in the background and fills the spinner with them. Picking a
 * semester stores its id and name, then loads that semester's ranks. Each returned row becomes one
 * bar, labelled with the exam name minus the semester name. Both loads share one progress dialog
 * and write fields that the UI thread reads when the load finishes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.MyMarkerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StuExamWarn extends Activity implements View.OnClickListener {
	private String TAG = "StuExamWarn";
	private BarChart mChart;
	private MyApplication app;
	private ProgressDialog dg;
	/**
	 * Rank rows for the current semester, one map per exam. The bar-tap listener reads this list
	 * by bar index, so it must stay in the same order as the bars shown.
	 */
	private List<Map<String, Object>> list;
	private Spinner mySemesterSp;// 学期
	private List<Map<String, Object>> mySemesterData;// 学期数据

	private ActionBar actionBar;

	/**
	 * Sent with the rank query and passed on to the detail screen.
	 */
	private int selectedSsid;
	/**
	 * Removed from exam names to shorten the x-axis labels.
	 */
	private String selectedSname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scrollview);
		initCustomActionBar();

		mySemesterSp = (Spinner) findViewById(R.id.exam_semester_sp);
		mChart = (BarChart) findViewById(R.id.chart1);
		mChart.setDescription("");

		// 设置显示标签背景布局
		MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
		mChart.setMarkerView(mv);
		mChart.setHighlightEnabled(false);

		mChart.setDrawGridBackground(false);
		mChart.setDrawBarShadow(false);
		mChart.getAxisRight().setEnabled(false);

		mChart.setNoDataText("请选择学期查看成绩统计信息");
		Legend mLegend = mChart.getLegend();
		// 将图例样式设为圆
		mLegend.setForm(Legend.LegendForm.CIRCLE);

		app = MyApplication.getInstance();

		// 初始化对话框
		initDialog();

		// 下拉框选择事件
		mySemesterSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position maps straight to mySemesterData because initSpinner builds the names in
				// the same order.
				selectedSsid = FormatUtils.getSoapInt(mySemesterData.get(position).get("ss_id"));
				selectedSname = FormatUtils.getSoapString(mySemesterData.get(position).get("ss_name"));
				setData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 获取学期
		getSemester();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			StuExamWarn.this.finish();
			break;
		default:
			break;
		}
	}

	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);

		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = "成绩预警";
		titleTv.setText(title);

		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Shared by both background loads; not cancelable, so the user waits until a load ends.
	 */
	private void initDialog() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	/**
	 * Fetches ranks for the current user and selectedSsid, then rebuilds the chart on the UI
	 * thread.
	 */
	private void setData() {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils utils = new SoapUtils();

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread; list is only read later in onPostExecute, after this
				// assignment.
				list = utils.get("getStuExamRanks", app.getUserInfo()
						.getUserMyId(), selectedSsid);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				//关闭加载框
				dg.dismiss();

				// 加载失败或没有数据
				if (utils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuExamWarn.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					mChart.clear();
				} else if (utils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuExamWarn.this, "暂无数据", Toast.LENGTH_SHORT).show();
					mChart.clear();
				}
				// 有数据
				else {
					ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
					ArrayList<String> xVals = new ArrayList<String>();

					// Each row becomes a bar at x index i. A missing g_rank gives a bar of height
					// 0, and non-integer text makes parseInt throw.
					for (int i = 0; i < list.size(); i++) {
						Object temp = list.get(i).get("g_rank");
						if (temp == null) {
							yVals.add(new BarEntry(0, i));
						} else {
							yVals.add(new BarEntry(Integer.parseInt(temp.toString()), i));
						}

						String e_name = FormatUtils.getSoapString(list.get(i).get("e_name"));
						// For example, with selectedSname "S1" the exam name "S1 Midterm" becomes
						// the label " Midterm".
						xVals.add(e_name.replace(selectedSname, ""));
					}

					BarDataSet set = new BarDataSet(yVals, "年级排名(点击柱状图查看详细信息)");
					set.setColors(ColorTemplate.VORDIPLOM_COLORS);
					set.setDrawValues(true);

					final BarData data = new BarData(xVals, set);

					// A new listener is set on each load and keeps the data built here. Its index
					// lookups into list depend on list not being replaced by a newer load.
					mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
						@Override
						public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
							int index = e.getXIndex();
							Intent intent = new Intent(StuExamWarn.this, ScoreDetailActivity.class);
							intent.putExtra("e_name", data.getXVals().get(index));
							
							// A missing rank is sent as an empty string and a missing e_id as 0,
							// so the detail screen always gets all four extras.
							Object temp = list.get(index).get("g_rank");
							if (temp == null) {
								intent.putExtra("g_rank", "");
							} else {
								intent.putExtra("g_rank", temp.toString());								
							}
							
							temp = list.get(index).get("cl_rank");
							if (temp == null) {
								intent.putExtra("cl_rank", "");								
							} else {
								intent.putExtra("cl_rank", temp.toString());
							}
							
							temp = list.get(index).get("e_id");
							if (temp == null) {
								intent.putExtra("e_id", 0);								
							} else {
								intent.putExtra("e_id", Integer.valueOf(temp.toString()));								
							}
							
							intent.putExtra("ss_id", selectedSsid);
							StuExamWarn.this.startActivity(intent);
						}

						@Override
						public void onNothingSelected() {

						}
					});

					// Redraws with the new data and grows the bars upward over 800 ms.
					mChart.setData(data);
					mChart.invalidate();
					mChart.animateY(800);
				}
			}
		}.execute();
	}

	private void getSemester() {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Asks for semesters by the user's school id; the second argument is passed as is.
				mySemesterData = soapUtils.get("getSemesters", app
						.getUserInfo().getSchoolID(), 1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// On failure or no data the spinner gets no adapter, so no semester can be picked
				// and ranks are never loaded.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuExamWarn.this, "数据加载失败", Toast.LENGTH_SHORT)
							.show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuExamWarn.this, "暂无数据", Toast.LENGTH_SHORT)
							.show();
				} else {
					initSpinner();
				}
			}
		}.execute();
	}

	private void initSpinner() {
		List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < mySemesterData.size(); i++) {
			nameList.add(FormatUtils.getSoapString(mySemesterData.get(i).get(
					"ss_name")));
		}
		setSpinnerAdapter(nameList, mySemesterSp);
	}

	/**
	 * 设置spinner数据
	 * 
	 * @param list
	 *            显示的数据
	 * @param spin
	 *            目标下拉框
	 */
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}
}
