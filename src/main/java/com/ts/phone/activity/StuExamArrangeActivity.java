/*
 * Shows a student's exam room, seat and location, with a list of exam sessions, for the exam id
 * passed in the launching intent's "e_id" extra. One background task makes two SOAP calls,
 * "getStuExamRoom" and "getStuExamTimeList", using the logged-in user's campus id, ssid, user id
 * and g_id, and applies the results on the UI thread. dataList is the very list handed to
 * ExamTimeAdapter, so it is changed in place and the adapter is notified. A pull-down refresh
 * reruns the load with refreshType 0, which replaces the list.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StuExamArrangeActivity extends Activity {
    private static final String TAG = "StuExamArrangeActivity";

    private ActionBar actionBar;

    private MyApplication app;
    private User myUser;
    /**
     * Shared with the adapter, so it must be cleared and filled in place, never reassigned after
     * initAdapter.
     */
    private List<Map<String, Object>> dataList;

    private ExamTimeAdapter adapter;
    private ProgressDialog dg;

    private TextView examRoomTv, examSeatTv, examLocationTv;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Loading hint, made visible before the first load and hidden when any load finishes.
     */
    private RelativeLayout rl;//加载提示

    /**
     * Written by the worker thread and read in onPostExecute.
     */
    private Map<String, Object> examRoomInfo;
    /**
     * Exam id from the intent extras; Bundle.getInt gives 0 when the key is absent.
     */
    private int e_id;

    /**
     * initData must precede initView, because initView hands dataList to the adapter; the first
     * load then starts with type 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_examarrange);

        app = MyApplication.getInstance();
        app.addActivity(this);

        initData();
        initView();

        dataList.clear();
        rl.setVisibility(View.VISIBLE);
        getData(0);
    }

    private void initView() {
        initCustomActionBar();

        dg = new ProgressDialog(this);
        dg.setTitle("提示：");
        dg.setMessage("正在获取数据，请稍后...");
        dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dg.setCancelable(false);
        dg.setMax(100);

        examRoomTv = (TextView) findViewById(R.id.exam_room);
        examSeatTv = (TextView) findViewById(R.id.exam_seat_number);
        examLocationTv = (TextView) findViewById(R.id.exam_location);

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        rl = (RelativeLayout) findViewById(R.id.rl);

        // Only a pull from the header reloads, always as a full replacement (type 0).
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (refreshView.isHeaderShown()) {
                    getData(0);
                }
            }
        });

        initAdapter(mPullToRefreshListView, dataList);

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * The launching intent must carry extras, because getExtras() is dereferenced directly.
     */
    private void initData() {
        myUser = app.getUserInfo();
        dataList = new ArrayList<Map<String, Object>>();

        e_id = getIntent().getExtras().getInt("e_id");
    }

    private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
        adapter = new ExamTimeAdapter(this, list);

        listview.setAdapter(adapter);
    }

    /**
     * refreshType 0 replaces the list contents; any other value appends the new rows to the
     * existing ones.
     */
    private void getData(final int refreshType) {
        new AsyncTask<Void, Void, Void>() {
            // Starts empty and is replaced by the list returned from getStuExamTimeList.
            List<Map<String, Object>> resultList = new ArrayList<>();
            SoapUtils soapUtils = new SoapUtils();

            @Override
            protected Void doInBackground(Void... params) {
                // Both calls take the same five arguments and run one after the other on the
                // worker thread.
                examRoomInfo = soapUtils.getMap("getStuExamRoom",
                        myUser.getCampusID(),
                        myUser.getSsid(),
                        e_id,
                        myUser.getUserMyId(),
                        myUser.getG_id());
                resultList = soapUtils.get("getStuExamTimeList",
                        myUser.getCampusID(),
                        myUser.getSsid(),
                        e_id,
                        myUser.getUserMyId(),
                        myUser.getG_id());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                rl.setVisibility(View.GONE);

                // getError reflects this soapUtils instance after both calls, so its value picks
                // one of three branches: failure, empty, or show data.
                if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
                    Toast.makeText(StuExamArrangeActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                    mPullToRefreshListView.onRefreshComplete();
                } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
                    Toast.makeText(StuExamArrangeActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();

                    // An empty reply on a full refresh clears the old rows, so stale sessions are
                    // not left on screen.
                    if (refreshType == 0) {
                        dataList.clear();
                    }

                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                } else {
                    // Each label is its string resource prefix followed by the matching field of
                    // the room reply.
                    examRoomTv.setText(getResources().getString(R.string.exam_room) +
                            FormatUtils.getSoapString(examRoomInfo.get("er_name")));
                    examSeatTv.setText(getResources().getString(R.string.exam_seat_number) +
                            FormatUtils. getSoapString(examRoomInfo.get("er_no")));
                    examLocationTv.setText(getResources().getString(R.string.exam_location) +
                            FormatUtils.getSoapString(examRoomInfo.get("r_name")));

                    // Example: with 3 rows shown and 2 returned, type 0 leaves 2 rows, while a
                    // nonzero type would leave 5.
                    if (refreshType == 0) {
                        dataList.clear();
                    }

                    for (int i = 0; i < resultList.size(); ++i) {
                        dataList.add(resultList.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        }.execute();
    }

    /**
     * Caches the three row TextViews on each row view, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView examCourseTv;//考试科目
        TextView examDateTv;//考试日期
        TextView examTimeTv;//考试时间
    }

    /**
     * Passes a 0 layout and null mappings to SimpleAdapter, so none of its own binding is used;
     * getView builds every row from data, the same list as dataList.
     */
    class ExamTimeAdapter extends SimpleAdapter {
        private Context context;
        private List<Map<String, Object>> data;

        private ViewHolder viewHolder;

        public ExamTimeAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data, 0, null, null);
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when no recycled view is offered; otherwise the holder
            // comes from the view's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_stu_exam_testtime, null, true);
                viewHolder.examCourseTv = (TextView) convertView.findViewById(R.id.exam_course);
                viewHolder.examDateTv = (TextView) convertView.findViewById(R.id.exam_date);
                viewHolder.examTimeTv = (TextView) convertView.findViewById(R.id.exam_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> map = data.get(position);

            viewHolder.examCourseTv.setText(getResources().getString(R.string.exam_course) +
                    FormatUtils.getSoapString(map.get("cr_name")));
            // The date is shown through getOnlyDate, and the time is built from starttime and
            // endtime through getStartEndTime.
            viewHolder.examDateTv.setText(getResources().getString(R.string.exam_date) +
                    FormatUtils.getOnlyDate(FormatUtils.getSoapString(map.get("testdate"))));
            viewHolder.examTimeTv.setText(getResources().getString(R.string.exam_time) +
                    FormatUtils.getStartEndTime(FormatUtils.getSoapString(map.get("starttime")),
                            FormatUtils.getSoapString(map.get("endtime"))));

            return convertView;
        }
    }

    /**
     * Replaces the action bar with a custom layout holding the screen title and a back button that
     * finishes this activity.
     */
    private void initCustomActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_center_back_bar);
        TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
        String title = getResources().getString(R.string.stu_exam_arrange);
        titleTv.setText(title);

        Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
