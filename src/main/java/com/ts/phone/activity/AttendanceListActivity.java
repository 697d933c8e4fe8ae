/*
 * Shows a paged, pull-to-refresh list of attendance records, fetched through SoapUtils on
 * background tasks. For users whose type is 1, the action bar holds a class selector. The class
 * list loads first and the first class is selected; a popup then lets the user switch classes, and
 * each switch reloads the list for that class's cs_id. The selector also enables the add button,
 * which opens SelectStuActivity with the chosen class. Other users get a plain titled bar and
 * their own records, keyed by their user id. Paging state lives in begin: a pull-down or a class
 * change resets it to 0, and each successful load advances it by the number of rows received.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttendanceListActivity extends Activity implements OnClickListener {
  private static String TAG = "AttendanceListActivity";
  // 数据相关
  private MyApplication app;
  private User myUser;
  /**
   * Offset of the next row to request. getData adds each successful batch's size, so after a first
   * page of 20 and a second of 7 it reads 27.
   */
  private int begin = 0;
  /**
   * Number of rows asked for in each request.
   */
  private int size = 20;
  /**
   * Backing list shared with the SimpleAdapter, so it is only cleared and appended to, never
   * replaced; replacing it would leave the list view showing the old object.
   */
  private List<Map<String, Object>> dataList;
  private SimpleAdapter adapter;

  // 控件
  private ActionBar actionBar;
  private Button addBtn;
  private PullToRefreshListView mPullToRefreshListView;
  private ProgressDialog dg;
  private RelativeLayout rl;
  private ImageView selectArrowIv;
  private TextView curClassTv;
  private List<Map<String, Object>> myClasstabData;
  /**
   * Class row used by the add button. It is set only in initClassSelect, which is also the only
   * place addBtn is made visible.
   */
  private Map<String, Object> selectedClassTab;
  /**
   * cs_id of the selected class, sent as the query key for users of type 1.
   */
  private int currentCsId;
  // 弹出对话框
  private PopupWindow mPopWin;
  private View popView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pull_refresh_listview);
    // Order matters here: initView must run before initCustomActionBar, because that call can go
    // straight to refreshList, which needs rl and the adapter created in initView.
    initData();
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
      // selectedClassTab is non-null here because addBtn stays hidden until initClassSelect picks
      // a class.
      String cs_id = selectedClassTab.get("cs_id").toString();
      intent.putExtra("cs_id", cs_id);
      intent.putExtra("cl_id", selectedClassTab.get("cl_id").toString());
      intent.putExtra("cl_name", selectedClassTab.get("cl_name").toString());
      intent.putExtra("goActivityType", 2);
      intent.setClass(AttendanceListActivity.this, SelectStuActivity.class);
      startActivity(intent);
      break;
    default:
      break;
    }
  }

  /**
   * 初始化选择班级
   * */
  private void initClassSelect() {
    // Builds a display label for each class by joining g_name and cl_name with no separator, so
    // "Grade 7" and "Class 2" give "Grade 7Class 2". The title and popup list both show this
    // gc_name.
    for (int i = 0; i < myClasstabData.size(); i++) {
      myClasstabData.get(i).put(
          "gc_name",
          FormatUtils.getSoapString(myClasstabData.get(i).get("g_name"))
              + FormatUtils.getSoapString(myClasstabData.get(i).get("cl_name")));
    }
    // Needs at least one class. getClassData calls this method only when the load reported neither
    // failure nor empty.
    selectedClassTab = myClasstabData.get(0);
    curClassTv.setText(myClasstabData.get(0).get("gc_name").toString());
    currentCsId = FormatUtils.getSoapInt(myClasstabData.get(0).get("cs_id"));
    addBtn.setVisibility(View.VISIBLE);
    // Loads the first class's records at once, before the user makes any popup choice.
    refreshList();
    // The popup is built after the title text is set, so its width is measured from the first
    // class's label.
    initPop();
    ListView listView = (ListView) popView.findViewById(R.id.lvGroup2);
    SimpleAdapter adapter = new SimpleAdapter(this, myClasstabData,
        R.layout.group_item_view, new String[] { "gc_name" },
        new int[] { R.id.groupItem });
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Popup positions match myClasstabData indices because the popup adapter is bound directly
        // to that list.
        selectedClassTab = myClasstabData.get(position);
        currentCsId = FormatUtils.getSoapInt(myClasstabData.get(position).get(
            "cs_id"));
        curClassTv.setText(myClasstabData.get(position).get("gc_name")
            .toString());
        mPopWin.dismiss();
        // refreshList resets begin to 0, so the newly chosen class starts from its first page.
        refreshList();

      }
    });

    curClassTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops the popup below the title view, shifted 25 pixels left.
        mPopWin.showAsDropDown(v, -25, 0);
      }
    });
  }

  /**
   * 初始化数据
   * */
  private void initData() {
    app = MyApplication.getInstance();
    app.addActivity(this);
    myUser = app.getUserInfo();
    dataList = new ArrayList<Map<String, Object>>();
  }

  /**
   * 设置进度条样式
   * */
  private void initDg() {
    dg = new ProgressDialog(this);
    dg.setTitle("提示：");
    dg.setMessage("正在加载数据，请稍后...");
    dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dg.setCancelable(false);
  }

  /**
   * 获取自定义ActionBar并进行设置
   * */
  private void initCustomActionBar() {
    actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    // Users of type 1 get the class selector and wait for the class list before any records load.
    // Every other type loads its own records straight away.
    if (1 == myUser.getUserType()) {
      actionBar.setCustomView(R.layout.top_center_select_bar);
      curClassTv = (TextView) actionBar.getCustomView().findViewById(
          R.id.select_tv);
      selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(
          R.id.select_arrow_iv);
      Button backBtn = (Button) actionBar.getCustomView().findViewById(
          R.id.back);
      addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
      // Kept hidden until a class is chosen, so onClick never reads a null selectedClassTab.
      addBtn.setVisibility(View.GONE);
      backBtn.setOnClickListener(this);
      addBtn.setOnClickListener(this);
      getClassData();
    } else {
      actionBar.setCustomView(R.layout.top_center_back_bar);
      TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
          R.id.tv_tbb_title);
      titleTv
          .setText(getResources().getString(R.string.title_activity_attendance_list));
      Button backBtn = (Button) actionBar.getCustomView().findViewById(
          R.id.back);
      backBtn.setOnClickListener(this);
      refreshList();
    }
  }

  /**
   * 初始化视图
   * */
  private void initView() {
    mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    rl = (RelativeLayout) findViewById(R.id.rl);
    // BOTH lets pull-down reload from the start and pull-up fetch the next page.
    mPullToRefreshListView.setMode(Mode.BOTH);
    mPullToRefreshListView
        .setOnRefreshListener(new OnRefreshListener<ListView>() {
          @Override
          public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // A shown header means pull-down: restart at offset 0 and replace the list. Otherwise
            // begin is kept and the results are appended.
            if (refreshView.isHeaderShown()) {
              begin = 0;
              getData(0);
            } else {
              getData(1);
            }
          }
        });

    initAdapter(mPullToRefreshListView, dataList);

    mPullToRefreshListView.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
          long arg3) {

      }
    });
  }

  /**
   * 初始化Adapter
   * */
  private void initAdapter(PullToRefreshListView listview,
      List<Map<String, Object>> list) {
    adapter = new SimpleAdapter(this, list, R.layout.item_attendance_record,
        new String[] { "at_name", "s_name", "t_name", "ar_date", "remark" },
        new int[] { R.id.attendance_type, R.id.attendance_stu,
            R.id.attendance_tea, R.id.ar_time, R.id.attendance_remark });
    listview.setAdapter(adapter);
  }

  /**
   * 获取数据
   * 
   * @param refreshType
   *          ：0表示下拉刷新，1表示上拉加载
   */
  private void getData(final int refreshType) {
    // Runs the SOAP query off the UI thread and merges the result on it. resultList and soapUtils
    // belong to this task only, and dataList is touched only in onPostExecute.
    new AsyncTask<Void, Void, Void>() {
      List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        // 如果是教师测查询考勤记录
        if (1 == myUser.getUserType()) {
          // Users of type 1 query by the selected class; the other branch queries by the user's
          // own id. Both use the same begin/size paging.
          resultList = soapUtils.get("getAttendanceRecordList", currentCsId,
              begin, size);
        } else {
          // 学生端
          resultList = soapUtils.get("getStuArList", myUser.getUserMyId(),
              begin, size);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Hides the loading overlay that refreshList shows, whatever the outcome.
        rl.setVisibility(View.GONE);
        // On failure, both the list and begin are left unchanged.
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(AttendanceListActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
          mPullToRefreshListView.onRefreshComplete();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(AttendanceListActivity.this, "暂无数据",
              Toast.LENGTH_SHORT).show();
          // An empty pull-down clears the old rows, while an empty pull-up keeps what is already
          // shown.
          if (refreshType == 0) {
            dataList.clear();
          }
          adapter.notifyDataSetChanged();
          mPullToRefreshListView.onRefreshComplete();
        } else {
          if (refreshType == 0) {
            dataList.clear();
          }
          // Advancing by the rows actually received keeps paging exact. From begin 20, a short
          // page of 7 leaves begin at 27, and the next pull-up asks from there.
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

  /**
   * Starts a fresh first-page load with the overlay visible. It is used at start-up and whenever
   * the class changes.
   */
  private void refreshList() {
    begin = 0;
    rl.setVisibility(View.VISIBLE);
    getData(0);
  }

  /**
   * 获取班级数据
   * */
  private void getClassData() {
    new AsyncTask<Void, Void, Void>() {
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        // Fetched with the user's campus id, ssid and user id into the field that initClassSelect
        // reads.
        myClasstabData = soapUtils.get("getMyClasstab",
            myUser.getCampusID(), myUser.getSsid(), myUser.getUserMyId());
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // On failure or an empty result, no class is selected and addBtn stays hidden.
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(AttendanceListActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(AttendanceListActivity.this, "暂无数据",
              Toast.LENGTH_SHORT).show();
        } else {
          initClassSelect();
        }
      }
    }.execute();
  }

  /**
   * 初始化弹出框显示年级班级
   * */
  private void initPop() {
    popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.group_list2, null);
    mPopWin = new PopupWindow(this);
    mPopWin.setContentView(popView);
    mPopWin.setFocusable(true);
    mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));
    // Popup width is the title text's measured pixel width plus the arrow image width plus 50. For
    // example, 120.4 rounds to 120, and a 24-pixel arrow gives 194.
    float width = curClassTv.getPaint().measureText(
        curClassTv.getText().toString());
    int arrowWidth = selectArrowIv.getWidth();
    mPopWin.setWidth(Math.round(width) + arrowWidth + 50);
    mPopWin.setHeight(LayoutParams.WRAP_CONTENT);
  }

}
