/*
 * Shows a paged, pull-to-refresh list of activity records fetched through SoapUtils, and binds
 * five fields of each row with a SimpleAdapter. onCreate sets up the list before the action bar,
 * because setting up the action bar is what starts loading. For user type 1 it first fetches a
 * class list, fills a dropdown popup and reloads the list whenever a class is picked; other users
 * get a plain title bar and an immediate load. Both paths go through getData, which shares begin,
 * dataList and getDataTask with the refresh listener, so a pull-down restarts at offset zero and a
 * pull-up appends the next page.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonAcListActivity extends Activity implements OnClickListener {

    private static String TAG = "CommonAcListActivity";
    private ProgressDialog dg;
    private ActionBar actionBar;
    private MyApplication app;
    private List<Map<String, Object>> dataList;
    private SimpleAdapter adapter;
    // 下拉刷新ListView
    private PullToRefreshListView mPullToRefreshListView;
    // 页面数据开始位置
    private int begin = 0;
    // 分页请求个数(每次请求20条数据)
    private int size = 20;
    // 最近的分页请求(切换班级或刷新时取消,未返回时不再加载更多)
    private AsyncTask<Void, Void, Void> getDataTask;

    /**
     * Action bar label for the selected class; it is also the popup's anchor and the source of the
     * text measured for the popup width. It is set only on the user-type-1 path.
     */
    private TextView curClassTv;
    /**
     * Class rows returned by getMyClasstab; initClassSelect adds a "gc_name" entry to each row in
     * place.
     */
    private List<Map<String, Object>> myClasstabData;

    private PopupWindow mPopWin;
    private View popView;
    private User myUser;
    private ImageView selectArrowIv;
    /**
     * Loading overlay: refreshList shows it and every getData response hides it.
     */
    private RelativeLayout rl;
    private Button addBtn;
    /**
     * Class row whose cs_id, cl_id and cl_name are passed on by addBtn.
     */
    private Map<String, Object> selectedClassTab;
    /**
     * Class id sent with the user-type-1 list request; it changes only when a class is picked.
     */
    private int currentClId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull_refresh_listview);
        // 初始化application
        initData();
        // initData must run first because initCustomActionBar reads myUser, and initView must come
        // before initCustomActionBar because that call may reach refreshList, which uses rl and
        // adapter.
        initDg();
        initView();
        initCustomActionBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.addBtn:
            Intent intent = new Intent();
            // selectedClassTab is assigned only in initClassSelect, which is also what makes
            // addBtn visible, so this branch runs only after a class exists. Every extra is sent
            // as a string except goActivityType.
            String cs_id = selectedClassTab.get("cs_id").toString();
            intent.putExtra("cs_id", cs_id);
            intent.putExtra("cl_id", selectedClassTab.get("cl_id").toString());
            intent.putExtra("cl_name", selectedClassTab.get("cl_name")
                    .toString());
            intent.putExtra("goActivityType", 4);
            intent.setClass(this, SelectStuActivity.class);
            startActivity(intent);
            break;
        }

    }

    private void initClassSelect() {
        // 添加一个字段在Map里
        for (int i = 0; i < myClasstabData.size(); i++) {
            // Joins getSoapString of g_name and cl_name with no separator, e.g. "X" and "Y" become
            // "XY". The popup rows and the title both use this value.
            myClasstabData.get(i).put(
                    "gc_name",
                    FormatUtils.getSoapString(myClasstabData.get(i).get("g_name"))
                            + FormatUtils.getSoapString(myClasstabData.get(i)
                                    .get("cl_name")));
        }
        // The first class is selected by default, so this needs at least one row.
        selectedClassTab = myClasstabData.get(0);
        curClassTv.setText(myClasstabData.get(0).get("gc_name").toString());
        currentClId = FormatUtils.getSoapInt(myClasstabData.get(0)
                .get("cl_id"));
        addBtn.setVisibility(View.VISIBLE);
        // The first page loads for the default class. initPop comes after setText because it
        // measures the title's current text.
        refreshList();
        initPop();
        ListView listView = (ListView) popView.findViewById(R.id.lvGroup2);
        SimpleAdapter adapter = new SimpleAdapter(this, myClasstabData,
                R.layout.group_item_view, new String[] { "gc_name" },
                new int[] { R.id.groupItem });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Picking a class updates the add target, the request class id and the title, then
                // reloads from offset zero.
                selectedClassTab = myClasstabData.get(position);
                currentClId = FormatUtils
                        .getSoapInt(myClasstabData.get(position).get("cl_id"));
                curClassTv.setText(myClasstabData.get(position).get("gc_name")
                        .toString());
                mPopWin.dismiss();
                refreshList();
            }

        });
        curClassTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup drops below the title, shifted 25 pixels to the left.
                mPopWin.showAsDropDown(v, -25, 0);
            }

        });

    }

    private void initData() {
        app = MyApplication.getInstance();
        app.addActivity(this);
        myUser = app.getUserInfo();
        dataList = new ArrayList<Map<String, Object>>();
    }

    private void initDg() {

        dg = new ProgressDialog(this);
        // 标题
        dg.setTitle("提示：");
        dg.setMessage("正在加载数据，请稍后...");
        // 设置ProgressDialog 进度条风格(STYLE_HORIZONTAL,STYLE_SPINNER)
        // STYLE_HORIZONTAL:水平显示; STYLE_SPINNER:用旋转显示
        dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 不能用返回键取消显示
        dg.setCancelable(false);
    }

    private void initCustomActionBar() {
        actionBar = getActionBar();
        // 设置显示自定义view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        // User type 1 gets the class selector and must wait for the class list before any activity
        // list loads.
        if (1 == myUser.getUserType()) {
            actionBar.setCustomView(R.layout.top_center_select_bar);
            curClassTv = (TextView) actionBar.getCustomView().findViewById(
                    R.id.select_tv);
            selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(
                    R.id.select_arrow_iv);
            Button backBtn = (Button) actionBar.getCustomView().findViewById(
                    R.id.back);
            addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
            // Stays hidden until initClassSelect has a class to pass on.
            addBtn.setVisibility(View.GONE);
            backBtn.setOnClickListener(this);
            addBtn.setOnClickListener(this);
            getClassData();
        } else {
            actionBar.setCustomView(R.layout.top_center_back_bar);
            TextView titleTv = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.tv_tbb_title);
            titleTv.setText(getResources().getString(
                    R.string.title_activity_ca_list));
            Button backBtn = (Button) actionBar.getCustomView().findViewById(
                    R.id.back);
            backBtn.setOnClickListener(this);
            // No class is needed here, so the first page loads right away.
            refreshList();
        }

    }

    private void initView() {

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        rl = (RelativeLayout) findViewById(R.id.rl);
        // 设置模式
        mPullToRefreshListView.setMode(Mode.BOTH);
        // 设置下拉刷新及上拉加载的监听器
        mPullToRefreshListView
                .setOnRefreshListener(new OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 如果是头部显示,则刷新(下拉刷新),获取最新的数据
                        if (refreshView.isHeaderShown()) {
                            // Resetting begin makes a refresh ask for offset 0. Load-more keeps
                            // begin as the last successful response left it.
                            begin = 0;
                            getData(0);// 0->刷新
                            // 如果是尾部显示, 则加载更多(上拉刷新)
                        } else {
                            getData(1);// 1->加载
                        }
                    }
                });
        // 初始化adapter
        initAdapter(mPullToRefreshListView, dataList);
        mPullToRefreshListView
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                    }
                });

    }

    // 初始化Adapter
    private void initAdapter(PullToRefreshListView listview,
            List<Map<String, Object>> list) {
        // The keys must match the field names in the maps returned by the SOAP list call, or those
        // cells stay empty.
        adapter = new SimpleAdapter(this, list,

        R.layout.item_class_performance, new String[] { "cai_name", "s_names",
                "ca_content", "ca_time", "t_name" }, new int[] {
                R.id.cp_type, R.id.cp_stu, R.id.cp_detail, R.id.cp_time,
                R.id.cp_tname, });
        listview.setAdapter(adapter);
    }

    // 下拉刷新 上拉加载 获取页面数据 0：下拉刷新 ， 1：上拉加载更多
    private void getData(final int type) {

        // A new request starts only when Util.startLoad, given the previous task, the request type
        // and the list view, returns true.
        if (!Util.startLoad(getDataTask, type, mPullToRefreshListView)) {
            return;
        }
        getDataTask = new AsyncTask<Void, Void, Void>() {
            // These are fields of each task instance, so every request has its own result list and
            // error state.
            List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
            SoapUtils soapUtils = new SoapUtils();

            @Override
            protected Void doInBackground(Void... paramArrayOfParams) {
                if (1 == myUser.getUserType()) {
                    // begin and currentClId are read on the background thread when the task runs,
                    // so their values at that moment decide the page and the class.
                    resultList = soapUtils.get("getTeaComActivityList",
                            myUser.getUserMyId(), myUser.getCampusID(),
                            myUser.getSsid(), currentClId, 0, begin, size);
                } else {
                    resultList = soapUtils.get("getStuComActivityList",
                            myUser.getUserMyId(), myUser.getCampusID(),
                            myUser.getSsid(), 0, begin, size);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The overlay is hidden whatever the outcome.
                rl.setVisibility(View.GONE);
                if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
                    // 数据加载失败
                    Toast.makeText(CommonAcListActivity.this, "数据加载失败",
                            Toast.LENGTH_SHORT).show();
                    // A failed load-more keeps the current rows and leaves begin unchanged, so the
                    // next pull-up retries the same offset.
                    if (type == 0) {
                        dataList.clear();
                    }
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                    // 暂无数据
                } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
                    Toast.makeText(CommonAcListActivity.this, "暂无数据",
                            Toast.LENGTH_SHORT).show();
                    // 暂无数据的时候，如果为刷新操作,移除所有数据(因为刷新就是为了获取最新的数据)
                    if (type == 0) {
                        dataList.clear();
                    }
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                } else {
                    // 刷新数据的时候,这里就移除最初的数据
                    if (type == 0) {
                        // A refresh empties the list before appending. begin then grows by the
                        // page length: a refresh returning 20 rows moves begin from 0 to 20, and
                        // the next pull-up asks for offset 20 with size 20.
                        dataList.clear();
                    }
                    // 保存最后一个数据的位置
                    begin += resultList.size();
                    // 将这次请求的数据添加到现有的数据Map中
                    for (int i = 0; i < resultList.size(); i++) {
                        dataList.add(resultList.get(i));
                    }
                    // 刷新adapter
                    adapter.notifyDataSetChanged();
                    // Ends the pull-to-refresh spinner; each branch does this so the header or
                    // footer does not stay in its loading state.
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

        };
        getDataTask.execute();
    }

    private void refreshList() {
        // Resetting begin and showing the overlay before the load gives a full reload, used on
        // first load and after a class change.
        begin = 0;
        rl.setVisibility(View.VISIBLE);
        getData(0);
    }

    private void getClassData() {
        // The class list is fetched once, with no overlay or refresh gate.
        AsyncTask<Void, Void, Void> getClassTask = new AsyncTask<Void, Void, Void>() {
            SoapUtils soapUtils = new SoapUtils();

            @Override
            protected Void doInBackground(Void... paramArrayOfParams) {
                // The field is assigned on the background thread and read only in onPostExecute,
                // after the call returns.
                myClasstabData = soapUtils.get("getMyClasstab",
                        myUser.getCampusID(), myUser.getSsid(),
                        myUser.getUserMyId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
                    // 数据加载失败
                    Toast.makeText(CommonAcListActivity.this, "数据加载失败",
                            Toast.LENGTH_SHORT).show();
                    // 暂无数据
                } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
                    Toast.makeText(CommonAcListActivity.this, "暂无数据",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Only a successful result builds the selector; after a failure or an empty
                    // result addBtn stays hidden and no list is loaded.
                    initClassSelect();
                }
            }

        };
        getClassTask.execute();
    }

    private void initPop() {
        popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.group_list2, null);
        // Focusable, so a touch outside or the back key can dismiss the popup.
        mPopWin = new PopupWindow(this);
        mPopWin.setContentView(popView);
        mPopWin.setFocusable(true);

        // A translucent black background behind the class rows.
        mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        // The longest name is chosen by character count, starting from the current title, not by
        // drawn width.
        String longStr = curClassTv.getText().toString();
        for (int i = 0; i < myClasstabData.size(); i++) {
            String gc_name = myClasstabData.get(i).get("gc_name").toString();
            if (gc_name.length() > longStr.length()) {
                longStr = gc_name;
            }
        }

        float width = curClassTv.getPaint().measureText(longStr);
        int arrowWidth = selectArrowIv.getWidth();
        // Width is the text width plus the arrow plus 50 pixels of margin; for example, 120.4 px
        // of text and a 30 px arrow give 120 + 30 + 50 = 200.
        mPopWin.setWidth(Math.round(width) + arrowWidth + 50);
        mPopWin.setHeight(LayoutParams.WRAP_CONTENT);
    }
}
