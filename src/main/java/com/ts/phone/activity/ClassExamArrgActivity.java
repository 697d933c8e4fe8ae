/*
 * Lets a user pick one of their classes and one of that class's exams, then lists each student's
 * exam number, room and room location for that pair, optionally filtered by a search key. Loading
 * is a chain of background SoapUtils calls. getMyClassTab fills the class spinner. A class
 * selection stores its cl_id and loads that class's exams into the second spinner. An exam
 * selection stores its e_id and reloads the list. The search button only updates the key and
 * reloads with the current class and exam.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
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
import com.ts.phone.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassExamArrgActivity extends Activity {
  private static final String TAG = "ClassExamArrgActivity";
  private MyApplication app;
  private User myUser;
  private ActionBar actionBar;
  private PullToRefreshListView mPullToRefreshListView;
  private List<Map<String, Object>> dataList;
  private MyAdapter adapter;
  private RelativeLayout rl;

  private Spinner classTabSp;
  private Spinner examSp;
  private Button confirmSearchBtn;
  private ClearEditText searchUserEt;
  /**
   * Search text sent with every list query. It stays null until the search button is first
   * pressed.
   */
  private String key;
  /**
   * Rows behind the class and exam spinners. Their indices match spinner positions, which the
   * selection listeners rely on.
   */
  private List<Map<String, Object>> classTabData;
  private List<Map<String, Object>> examData;

  /**
   * Ids of the current class and exam. Both are sent with each list query and change only in the
   * spinner listeners.
   */
  private int selectedClid;
  private int selectedEid;

  private LinearLayout examRoomArrgHead;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_classexamarrg);
    // 注册该activity至集合
    app = MyApplication.getInstance();
    app.addActivity(this);
    // 初始化数据
    initData();
    // 初始化视图
    initView();
  }

  /**
   * 页面视图初始化
   * */
  private void initView() {
    // 配置自定义actionbar的相关信息
    initCustomActionBar();
    classTabSp = (Spinner) findViewById(R.id.stu_class_sp);
    examSp = (Spinner) findViewById(R.id.stu_exam_sp);
    confirmSearchBtn = (Button) findViewById(R.id.confirm_search_user);
    searchUserEt = (ClearEditText) findViewById(R.id.search_user_edit);
    mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    rl = (RelativeLayout) findViewById(R.id.rl);
    // With the mode DISABLED, gestures do not reach the refresh listener below; the list reloads
    // only through refreshList calls.
    mPullToRefreshListView.setMode(Mode.DISABLED);
    searchUserEt.clearFocus();
    mPullToRefreshListView
        .setOnRefreshListener(new OnRefreshListener<ListView>() {
          @Override
          public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            if (refreshView.isHeaderShown()) {
              refreshList();
            }
          }
        });
    // The adapter wraps dataList itself, so later clear and add calls show up after
    // notifyDataSetChanged.
    initAdapter(mPullToRefreshListView, dataList);

    confirmSearchBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        key = searchUserEt.getText().toString();
        refreshList();
      }
    });

    initSpClickListener();
    // Starts the load chain. No exam or list query is made until the class spinner gets data and
    // reports a selection.
    getMyClassTab();
  }

  private void initData() {
    myUser = app.getUserInfo();
    dataList = new ArrayList<Map<String, Object>>();
  }

  /**
   * 刷新列表数据
   * */
  private void refreshList() {
    // Clears first, so if the query fails the user sees an empty list rather than the previous
    // selection's rows.
    dataList.clear();
    adapter.notifyDataSetChanged();
    rl.setVisibility(View.VISIBLE);
    getData(0);
  }

  /**
   * 初始化spinner监听
   * */
  private void initSpClickListener() {
    classTabSp.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        // position indexes classTabData because initSpinner builds the labels in the same order as
        // the rows.
        selectedClid = FormatUtils.getSoapInt(classTabData.get(position).get(
            "cl_id"));
        Log.d(TAG, "selectedGid:" + selectedClid);
        // Each class change reloads the exams. The exam spinner's new data then leads, through its
        // own listener, to a new list load.
        getMyClassExam();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    examSp.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        // position indexes examData for the same reason as the class spinner: labels and rows
        // share one order.
        selectedEid = FormatUtils
            .getSoapInt(examData.get(position).get("e_id"));
        Log.d(TAG, "selectedEid:" + selectedEid);
        refreshList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * 初始化Adapter
   * */
  private void initAdapter(PullToRefreshListView listview,
      List<Map<String, Object>> list) {
    adapter = new MyAdapter(this, list);
    listview.setAdapter(adapter);
  }

  /**
   * 初始化Spinner
   * 
   * @param lstData
   *          是从数据库中返回的数据集合
   * @param spin
   * @param key
   *          是建立映射的key
   */
  private void initSpinner(List<Map<String, Object>> lstData, Spinner spin,
      String[] key) {
    // Each label joins the values of the given keys with no separator. Keys g_name and cl_name
    // with values "Grade 7" and "Class 2" give "Grade 7Class 2". The label list keeps lstData's
    // order.
    List<String> lstName = new ArrayList<String>();
    String name;
    for (int i = 0; i < lstData.size(); i++) {
      name = "";
      for (int j = 0; j < key.length; j++) {
        name += FormatUtils.getSoapString(lstData.get(i).get(key[j]));
      }
      lstName.add(name);
    }

    setSpinnerAdapter(lstName, spin);

  }

  /**
   * 设置Adapter
   * 
   * @param lstName
   * @param spin
   */
  private void setSpinnerAdapter(List<String> lstName, Spinner spin) {
    // 获取一个数组适配器
    ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, lstName);
    // 设置下拉框的类型
    spAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // 为Spinner绑定适配器
    spin.setAdapter(spAdapter);
  }

  /**
   * 获取数据
   * */
  private void getMyClassTab() {
    // Loads the class list. Only a successful result fills the class spinner, so a failure or
    // having no classes leaves both spinners empty and no list query is made.
    new AsyncTask<Void, Void, Void>() {
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        classTabData = soapUtils.get("getMyClasstab", myUser.getCampusID(),
            myUser.getSsid(), myUser.getUserMyId());
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(ClassExamArrgActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(ClassExamArrgActivity.this, "您当前无教学班级，暂不支持查看！",
              Toast.LENGTH_SHORT).show();
        } else {
          // Setting the adapter makes the spinner report its first item as selected, which
          // triggers getMyClassExam through the listener.
          initSpinner(classTabData, classTabSp,
              new String[] { "g_name", "cl_name" });
        }
      }
    }.execute();
  }

  private void getMyClassExam() {
    new AsyncTask<Void, Void, Void>() {
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        examData = soapUtils.get("getStuExam", myUser.getCampusID(),
            selectedClid);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(ClassExamArrgActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(ClassExamArrgActivity.this, "本年级还未安排考试！",
              Toast.LENGTH_SHORT).show();
        }
        // The exam spinner is refilled on every outcome, replacing the previous class's exams.
        initSpinner(examData, examSp, new String[] { "e_name" });
        // Any result other than EC_LOAD_SUCCESS counts here, failure as well as empty.
        if (soapUtils.getError() != SoapUtils.EC_LOAD_SUCCESS) {
          // 没有考试可选,清空上一个班级的考场安排
          dataList.clear();
          adapter.notifyDataSetChanged();
        }
      }
    }.execute();
  }

  /**
   * 获取数据
   */
  private void getData(final int refreshType) {
    // refreshType 0 replaces the list. The only caller, refreshList, passes 0 and has already
    // cleared dataList before this task runs.
    new AsyncTask<Void, Void, Void>() {
      List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        // The query uses the exam id, class id and search key held when the background step runs.
        resultList = soapUtils.get("classtabExamroomStuArrg", selectedEid,
            selectedClid, key);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Hides the overlay shown by refreshList, on every outcome.
        rl.setVisibility(View.GONE);
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(ClassExamArrgActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
          mPullToRefreshListView.onRefreshComplete();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(ClassExamArrgActivity.this, "暂无数据", Toast.LENGTH_SHORT)
              .show();
          if (refreshType == 0) {
            dataList.clear();
          }
          adapter.notifyDataSetChanged();
          mPullToRefreshListView.onRefreshComplete();
        } else {
          if (refreshType == 0) {
            dataList.clear();
          }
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
   * 获取自定义ActionBar并进行设置
   * */
  private void initCustomActionBar() {
    actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.top_center_back_bar);
    TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
        R.id.tv_tbb_title);
    String title = getResources().getString(R.string.title_activity_classexamarrg);
    titleTv.setText(title);
    Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
    backBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Caches one row's TextViews in the row view's tag, so recycled rows skip findViewById.
   */
  static class ViewHolder {
    TextView rownumberTv;
    TextView stuNameTv;
    TextView stuExamNoTv;
    TextView stuExamRoomNoTv;
    TextView stuExamRoomLoactionTv;
  }

  // 学生考场安排适配器
  class MyAdapter extends SimpleAdapter {
    /**
     * Holder for the row currently being bound, reassigned on each getView call.
     */
    private ViewHolder viewHolder;
    private Context context;
    /**
     * Same list object as the activity's dataList, so rows reflect its clear and add calls.
     */
    private List<Map<String, Object>> data;

    public MyAdapter(Context context, List<Map<String, Object>> data) {
      // Passing resource 0 and null mappings leaves SimpleAdapter only holding and counting the
      // rows; getView below does all the binding.
      super(context, data, 0, null, null);
      this.context = context;
      this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // 如果缓存convertview为空，则需要创建view
      if (convertView == null) {
        // A new row gets a new holder, stored as its tag. A recycled row gets its holder back from
        // the tag.
        viewHolder = new ViewHolder();

        // No parent is passed, so the row layout's own root view is returned.
        convertView = LayoutInflater.from(context).inflate(
            R.layout.item_stu_examroomarrg, null, true);

        viewHolder.rownumberTv = (TextView) convertView
            .findViewById(R.id.rownumber);
        viewHolder.stuNameTv = (TextView) convertView
            .findViewById(R.id.stu_name);
        viewHolder.stuExamNoTv = (TextView) convertView
            .findViewById(R.id.stu_exam_no);
        viewHolder.stuExamRoomNoTv = (TextView) convertView
            .findViewById(R.id.stu_examroom_no);
        viewHolder.stuExamRoomLoactionTv = (TextView) convertView
            .findViewById(R.id.stu_examroom_location);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      // position comes from SimpleAdapter's count over this same list, so it is within data's
      // bounds.
      Map<String, Object> map = data.get(position);

      // 根据position获得相应的数据,并设置到相应标签上
      viewHolder.rownumberTv.setText("" + (position + 1));
      viewHolder.stuNameTv.setText(FormatUtils.getSoapString(map.get("s_name")));
      viewHolder.stuExamNoTv.setText(FormatUtils.getSoapString(map.get("er_no")));
      viewHolder.stuExamRoomNoTv.setText(FormatUtils.getSoapString(map.get("er_name")));
      viewHolder.stuExamRoomLoactionTv.setText(FormatUtils.getSoapString(map.get("r_name")));

      return convertView;
    }
  }

}
