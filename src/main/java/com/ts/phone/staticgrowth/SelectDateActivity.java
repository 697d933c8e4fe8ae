/*
 * Shows a calendar for picking one day and hands it back to the caller as a yyyy-MM-dd string.
 * onCreate reads the optional minDay, maxDay and selectedDay extras first, because initView uses
 * them to bound and position the calendar. The date-change listener keeps selectedDay current.
 * goPreActivity returns whatever selectedDay holds under the "selectedDay" extra with
 * RESULT_SELECT_DAY. The back button, the confirm button and the hardware back key all take that
 * path, so leaving by any of them returns the day selected at that moment.
 */
package com.ts.phone.staticgrowth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.DateCal;
import com.ts.phone.util.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SelectDateActivity extends Activity implements View.OnClickListener {

    /**
     * Result code sent back by goPreActivity; StaticTimeFilterActivity.onActivityResult reads the
     * extra without checking this value.
     */
    public static final int RESULT_SELECT_DAY = 2;
    private static String TAG = SelectDateActivity.class.getSimpleName();
    private MyApplication app;
    private CalendarView calendarView;
    private String minDay, maxDay, selectedDay;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectdate);
        initData();
        initCustomActionBar();
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm and back share one branch, so both return the current selection rather than
            // discarding it.
            case R.id.addBtn:
            case R.id.back:
                goPreActivity();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goPreActivity();
        }
        return false;
    }

    private void initCustomActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_center_back_add_bar);
        TextView titleTv = (TextView) actionBar.getCustomView()
                .findViewById(R.id.tv_tbb_title);
        titleTv.setText("日期选择");
        Button backBtn = (Button) actionBar.getCustomView().findViewById(
                R.id.back);
        Button confirmBtn = (Button) actionBar.getCustomView().findViewById(
                R.id.addBtn);
        confirmBtn.setText("确定");
        backBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * 初始化日期控件
     */
    private void initView() {
        calendarView = (CalendarView) findViewById(R.id.calendarView);

        // A missing or empty minimum leaves the calendar's own lower limit in place.
        if (minDay != null && !"".equals(minDay))
            calendarView.setMinDate(DateCal.getTimeByDay(minDay));

        // Without a maximum the upper limit falls back to the current time, so days after today
        // cannot be chosen.
        if (maxDay != null && !"".equals(maxDay))
            calendarView.setMaxDate(DateCal.getTimeByDay(maxDay));
        else
            calendarView.setMaxDate(new Date().getTime());

        if (selectedDay != null && !"".equals(selectedDay))// 判断传过来的值不为空才进行赋值操作
            calendarView.setDate(DateCal.getTimeByDay(selectedDay));

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year,
                                            int month, int dayOfMonth) {
                // CalendarView months are zero-based, hence month + 1. Month and day are each
                // given length 2, the field widths of the yyyy-MM-dd pattern used in initData.
                selectedDay = String.valueOf(year) + "-"
                        + FormatUtils.getStaticLengthStr(month + 1, 2) + "-"
                        + FormatUtils.getStaticLengthStr(dayOfMonth, 2);
            }
        });

    }

    /***
     * 获取传递进来的数据
     */
    private void initData() {
        app = MyApplication.getInstance();
        app.addActivity(this);
        Bundle bundle = getIntent().getExtras();
        minDay = bundle.getString("minDay");
        maxDay = bundle.getString("maxDay");
        selectedDay = bundle.getString("selectedDay");
        // With no day passed in, today is preselected, so goPreActivity returns a non-null day
        // even if the calendar is never touched.
        if (selectedDay == null || "".equals(selectedDay)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            selectedDay = sdf.format(new Date());
        }
        Log.d(TAG, "minDay:" + minDay + ", maxDay:" + maxDay + ", selectedDay:"
                + selectedDay);
    }

    private void goPreActivity() {
        Intent intent = new Intent();
        intent.putExtra("selectedDay", selectedDay);
        setResult(RESULT_SELECT_DAY, intent);
        finish();
    }
}
