/*
 * Lets the user fix a start and end day before requesting a growth statistics search. The
 * presenter loads a list of named preset ranges. Tapping one asks the presenter to compute that
 * range, and it calls setDatePicker back to fill both date fields. Tapping a date field opens
 * SelectDateActivity bounded by the other field, and onActivityResult writes the returned day into
 * the field that was tapped. The search button copies both fields into the bundle received at
 * start-up and hands it to the presenter.
 */
package com.ts.phone.staticgrowth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.staticgrowth.presenter.IStaticTimeFilterPresenter;
import com.ts.phone.staticgrowth.presenter.StaticTimeFilterPresenterCompl;
import com.ts.phone.staticgrowth.view.IStaticTimeFilterView;
import com.ts.phone.util.DateCal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StaticTimeFilterActivity extends Activity implements
        IStaticTimeFilterView, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "StaticTimeFilterActivity";
    /**
     * Level codes carried as the "requestCode" extra and read by StaGrowInputActivity to choose
     * its list. They are not the codes passed to startActivityForResult here.
     */
    public static final int REQUEST_STATIC_GRADE_GROWTH = 1;
    public static final int REQUEST_STATIC_TEA_GROWTH = 2;
    public static final int REQUEST_STATIC_CLASS_GROWTH = 3;
    public static final int REQUEST_STATIC_STU_GROWTH = 4;
    private TextView curDateWeekTv, startDateTv, endDateTv;
    private ListView listView;
    private List<Map<String, Object>> dataList;
    private SimpleAdapter adapter;
    private Button searchBtn;
    private String curDateWeek;
    private IStaticTimeFilterPresenter presenter;
    private Bundle myBundle;
    private ActionBar actionBar;
    private String activityTitle;
    private MyApplication app;
    /**
     * Request codes for the two date pickers. They share the values 1 and 2 with the level codes
     * above, but are only compared in onActivityResult.
     */
    public static final int REQUEST_SELECT_STARTDAY = 1;
    public static final int REQUEST_SELECT_ENDDAY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timefilter);
        app = MyApplication.getInstance();
        app.addActivity(this);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onGetDataList(List<Map<String, Object>> datas) {
        // A null or empty result keeps whatever rows are already shown.
        if (datas != null && datas.size() > 0) {
            dataList.clear();
            dataList.addAll(datas);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setDatePicker(String startDay, String endDay) {
        startDateTv.setText(startDay);
        endDateTv.setText(endDay);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position is the row index in dataList, the preset list the presenter loaded.
        presenter.caculateDateArea(position);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.static_start_day:
                intent.setClass(this, SelectDateActivity.class);
                // The start picker opens on the current start and cannot go past the current end.
                // The end picker below mirrors this, using the start as its minimum.
                intent.putExtra("selectedDay", startDateTv.getText());
                intent.putExtra("maxDay", endDateTv.getText());
                startActivityForResult(intent, REQUEST_SELECT_STARTDAY);
                break;
            case R.id.static_end_day:
                intent.setClass(this, SelectDateActivity.class);
                intent.putExtra("selectedDay", endDateTv.getText());
                intent.putExtra("minDay", startDateTv.getText());
                startActivityForResult(intent, REQUEST_SELECT_ENDDAY);
                break;
            case R.id.static_search_btn:
                // This is the bundle read in initData, so the title and any other extras this
                // screen was started with reach the presenter along with the two days.
                myBundle.putString("startDay", startDateTv.getText().toString());
                myBundle.putString("endDay", endDateTv.getText().toString());
                presenter.doSearchStatic(myBundle);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. Any result carrying data replaces the matching field,
        // and a picker closed without returning data leaves both fields unchanged.
        if (data == null)
            return;
        String selectedDay = data.getStringExtra("selectedDay");
        Log.d(TAG, "选择的日期：" + selectedDay);
        // requestCode tells which field was tapped, because both pickers return the day under the
        // same extra name.
        if (REQUEST_SELECT_STARTDAY == requestCode)
            startDateTv.setText(selectedDay);
        else if (REQUEST_SELECT_ENDDAY == requestCode)
            endDateTv.setText(selectedDay);
    }

    private void initData() {
        dataList = new ArrayList<Map<String, Object>>();
        // Computed once at creation; the header text is not refreshed afterwards.
        curDateWeek = DateCal.formatDateWeek(new Date());
        myBundle = this.getIntent().getExtras();
        activityTitle = myBundle.getString("title");
    }

    private void initView() {
        initCustomActionBar();
        curDateWeekTv = (TextView) findViewById(R.id.cur_date_week);
        listView = (ListView) findViewById(R.id.static_area_type);
        startDateTv = (TextView) findViewById(R.id.static_start_day);
        endDateTv = (TextView) findViewById(R.id.static_end_day);
        searchBtn = (Button) findViewById(R.id.static_search_btn);
        curDateWeekTv.setText(curDateWeek);
        adapter = new SimpleAdapter(this, dataList,
                R.layout.item_simple_listview, new String[]{"name"},
                new int[]{R.id.name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        searchBtn.setOnClickListener(this);
        startDateTv.setOnClickListener(this);
        endDateTv.setOnClickListener(this);
        // The presenter is created last because loadDatas reports into the adapter and text views
        // that are set up above.
        presenter = new StaticTimeFilterPresenterCompl(this, this);
        presenter.loadDatas();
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
}
