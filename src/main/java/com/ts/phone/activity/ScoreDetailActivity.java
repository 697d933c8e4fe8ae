/*
 * Shows one exam's score breakdown for the logged-in student as a pie chart. The exam name and the
 * grade and class ranks come from intent extras and are drawn as the chart's centre text. setData
 * runs a SOAP "getStuScoreDetai" query on a background thread with the campus id, the "e_id"
 * extra, the user id and the "ss_id" extra. It turns each returned row's cr_score into a slice and
 * its cr_name into that slice's label. The progress dialog is shared: initPd must create it before
 * setData, whose onPreExecute shows it and whose onPostExecute dismisses it.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScoreDetailActivity extends Activity implements View.OnClickListener {
	private Typeface tf;
	private PieChart mChart;
	private ProgressDialog pd;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_piechart);
		initCustomActionBar();
		mChart = (PieChart) findViewById(R.id.chart1);
        mChart.setUsePercentValues(false);
        mChart.setUsePercentValues(false);
        mChart.setDescription("");

        mChart.setDragDecelerationFrictionCoef(0.95f);

        // The regular face is kept in tf, and the light face is used only for the centre text.
        tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        mChart.setCenterTextTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf"));

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColorTransparent(true);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);

        // Both radii are percentages of the pie radius, so the semi-transparent ring spans the
        // band from 58% to 61% around the hole.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        // String concatenation turns any missing extra into the text "null" in the centre label.
        mChart.setCenterText("考试名称：" + getIntent().getStringExtra("e_name") + "\n年级排名："
				+ getIntent().getStringExtra("g_rank") + "\n班级排名:"
				+ getIntent().getStringExtra("cl_rank"));

        app = MyApplication.getInstance();
        // initPd has to come before setData, because the task's onPreExecute calls pd.show() at
        // once and pd would still be null otherwise.
        initPd();
        setData(3, 100f);

        mChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
       
        Legend l = mChart.getLegend();
        // The legend lists the cr_name labels beside the pie, with 7 units of horizontal spacing
        // and no vertical gap or offset.
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private ActionBar actionBar;

	private void initCustomActionBar() {
		// Set up your ActionBar
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = "考试成绩详情";
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(this);
	}

	private void setData(int count, float range) {
		new AsyncTask<Void, Void, Void>() {
			// Written on the background thread in doInBackground and read only in onPostExecute,
			// after the work has finished.
			List<Map<String, Object>> list;
			SoapUtils utils;
			{
				// The instance initializer creates the SoapUtils when the task is built, so
				// onPostExecute can ask the same instance for getError().
				utils = new SoapUtils();
			}

			protected void onPreExecute() {
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The "e_id" and "ss_id" extras fall back to 0 when absent.
				list = utils.get("getStuScoreDetai", app.getUserInfo()
						.getCampusID(), getIntent().getIntExtra("e_id", 0), app
						.getUserInfo().getUserMyId(), getIntent().getIntExtra(
						"ss_id", 0));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				pd.dismiss();
				// Only EC_LOAD_FAILURE and EC_LOAD_EMPTY are treated as errors. Any other code
				// draws the chart from list.
				if (utils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(ScoreDetailActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (utils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(ScoreDetailActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<Entry> yVals1 = new ArrayList<Entry>();
					ArrayList<String> xVals = new ArrayList<String>();
					// Index i is both the entry's x-index and its label's position in xVals, so
					// slices and names stay paired. Rows [{cr_name:"A", cr_score:"80"}, {}] give
					// entries (80, 0) and (0, 1) with labels "A" and "".
					for (int i = 0; i < list.size(); i++) {
						Object temp = list.get(i).get("cr_score");
						if(temp == null) {
							yVals1.add(new Entry(0f, i));
						} else {
							// The score is parsed from its string form with Float.valueOf, so text
							// that is not a number throws NumberFormatException here.
							yVals1.add(new Entry(Float.valueOf(temp.toString()), i));
						}
						
						temp = list.get(i).get("cr_name");
						if(temp == null) {
							xVals.add("");
						} else {
							xVals.add(temp.toString());
						}
					}
	        PieDataSet dataSet = new PieDataSet(yVals1, "");
	        dataSet.setSliceSpace(3f);
	        dataSet.setSelectionShift(5f);
	        
	        // Five library palettes plus holo blue are concatenated into one list, and slices take
	        // colours from it in order.
	        ArrayList<Integer> colors = new ArrayList<Integer>();

	        for (int c : ColorTemplate.VORDIPLOM_COLORS)
	            colors.add(c);

	        for (int c : ColorTemplate.JOYFUL_COLORS)
	            colors.add(c);

	        for (int c : ColorTemplate.COLORFUL_COLORS)
	            colors.add(c);

	        for (int c : ColorTemplate.LIBERTY_COLORS)
	            colors.add(c);

	        for (int c : ColorTemplate.PASTEL_COLORS)
	            colors.add(c);

	        colors.add(ColorTemplate.getHoloBlue());

	        dataSet.setColors(colors);

	        PieData data = new PieData(xVals, dataSet);
	        data.setValueFormatter(new PercentFormatter());
	        data.setValueTextSize(11f);
	        Typeface tf = Typeface.createFromAsset(getAssets(),"OpenSans-Regular.ttf");
	        data.setValueTypeface(tf);
	        mChart.setData(data);
	        
	        // undo all highlights
	        mChart.highlightValues(null);
	        
	        mChart.invalidate();
				}
			}
		}.execute();

	}
	private void initPd() {
		// requestFeature is called before the dialog is first shown, which Window requires since
		// content has not been set yet.
		pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		pd.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		pd.setMessage("正在请求数据...");
	}
}
