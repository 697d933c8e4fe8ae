/*
 * Runs a screen for saving a student growth comment: the user picks a first-level category, then a
 * second-level category loaded for it, enters text, and saves. onCreate sets up the action bar,
 * progress dialog and views, reads the intent extras, and then fetches the first-level list in the
 * background. Choosing a first-level item records gtid, clears gttid and fetches its second-level
 * list; choosing a second-level item records gttid. Save runs checkType and then checkComment
 * before addStuGrowth sends gttid, user ids, the extras and the comment text, and the screen
 * closes on a successful reply.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddStuGrowthActivity extends Activity implements View.OnClickListener,
    AdapterView.OnItemSelectedListener {
  private static String TAG = "AddStuGrowthActivity";
  private MyApplication app;
  private User myUser;// 用户信息

  private Spinner typeOneSp;
  private Spinner typeTwoSp;
  private EditText commentText;
  private ArrayAdapter<String> adapter;

  private List<String> indexList;// 列表选项
  private ProgressDialog dg;
  private ActionBar actionBar;

  // 传递参数
  private String s_myids;
  private String cs_id;
  private int gtid; // 成长评语一级分类ID
  /**
   * A value of 0 means no second-level category is chosen, and checkType rejects saving in that
   * state.
   */
  private int gttid; // 成长评语二级分类ID
  private String comment;// 成长评语内容

  /**
   * List positions match the spinner items, because each spinner's labels are built from the same
   * result list in the same order.
   */
  private List<Map<String, Object>> typeOneData;// 一级分类数据
  private List<Map<String, Object>> typeTwoData;// 二级分类数据

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_stugrowth);

    // initDg must run before getTypeOneData, which shows the dialog. initData must run before any
    // save, because it reads the extras that addStuGrowth sends.
    initCustomActionBar();
    initDg();
    initView();
    initData();
    getTypeOneData();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      finish();
      break;
    case R.id.addBtn:
      // checkComment also stores the entered text in comment. It only runs after checkType passes,
      // so comment is set whenever addStuGrowth is called.
      if (checkType() && checkComment()) {
        addStuGrowth();
      }
      break;
    default:
      break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position,
      long id) {
    switch (adapterView.getId()) {
    case R.id.sp_type_one:
      // The spinner position indexes typeOneData directly. When a spinner gets a new adapter,
      // Android reports its first item as selected, so loading the first-level list also starts
      // the second-level fetch for the first category.
      gtid = FormatUtils.getSoapInt(typeOneData.get(position)
          .get("gtId"));
      // Clears the old second-level id so an id from the previously chosen category cannot be
      // saved while the new list loads.
      gttid = 0;
      getTypeTwoData();
      break;
    case R.id.sp_type_two:
      gttid = FormatUtils.getSoapInt(typeTwoData.get(position)
          .get("gttId"));
      break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  /** 初始化操作栏 */
  private void initCustomActionBar() {
    actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.top_center_back_add_bar);
    TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
        R.id.tv_tbb_title);
    String title = getResources().getString(
        R.string.title_activity_add_stugrowth);
    titleTv.setText(title);
    Button backBtn = (Button) actionBar.getCustomView()
        .findViewById(R.id.back);
    Button saveBtn = (Button) actionBar.getCustomView().findViewById(
        R.id.addBtn);
    saveBtn.setText("保存");

    backBtn.setOnClickListener(this);
    saveBtn.setOnClickListener(this);
  }

  /**
   * 初始化进度框
   */
  private void initDg() {
    dg = new ProgressDialog(this);
    dg.setTitle("提示：");
    dg.setMessage("正在获取数据...");
    dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dg.setCancelable(false);
    dg.setMax(100);
  }

  /**
   * 初始化控件
   */
  private void initView() {
    typeOneSp = (Spinner) findViewById(R.id.sp_type_one);
    typeTwoSp = (Spinner) findViewById(R.id.sp_type_two);
    commentText = (EditText) findViewById(R.id.comment_et);

    typeOneSp.setOnItemSelectedListener(this);
    typeTwoSp.setOnItemSelectedListener(this);
  }

  /**
   * 初始化数据
   */
  private void initData() {
    app = MyApplication.getInstance();
    app.addActivity(this);

    myUser = app.getUserInfo();

    // 获取传递参数
    Bundle bundle = getIntent().getExtras();
    // Both ids are passed through unchanged as arguments of the addStuGrowth call.
    s_myids = bundle.getString("s_myids");
    cs_id = bundle.getString("cs_id");
  }

  /**
   * 初始化下拉框
   * 
   * @param listD
   *          选项列表
   * @param spin
   *          下拉框
   */
  private void initSpinner(List<String> listD, Spinner spin) {
    // Each call replaces the shared adapter field and gives the spinner its own new adapter.
    adapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, listD);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    spin.setAdapter(adapter);
  }

  /**
   * 获取一级分类数据
   */
  private void getTypeOneData() {
    // A fresh list per call. It is filled on the background thread and only read in onPostExecute,
    // after the background work has finished.
    indexList = new ArrayList<String>();
    dg.show();
    new AsyncTask<Void, Void, Void>() {
      SoapUtils soapUtils = new SoapUtils();

      @Override
      protected Void doInBackground(Void... params) {
        List<Map<String, Object>> result = soapUtils
            .get("getGrowthTypes");
        if (result != null) {
          for (int i = 0; i < result.size(); i++) {
            indexList.add(FormatUtils.getSoapString(result
                .get(i).get("gtName")));
          }
        }
        // This can be null when the call returns nothing; the spinner is only built when no error
        // code is reported.
        typeOneData = result;

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        dg.dismiss();

        // The outcome is chosen by the SoapUtils error code rather than by checking result for
        // null.
        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(AddStuGrowthActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(AddStuGrowthActivity.this, "暂无数据",
              Toast.LENGTH_SHORT).show();
        } else {
          initSpinner(indexList, typeOneSp);
        }
      }
    }.execute();
  }

  /**
   * 获取二级分类数据
   */
  private void getTypeTwoData() {
    // Captures the category this request is for. If the user picks category 3 and then 5, the
    // reply for 3 arrives while gtid is 5 and is ignored in onPostExecute.
    final int typeId = gtid;

    new AsyncTask<Void, Void, Void>() {
      SoapUtils soapUtils = new SoapUtils();
      List<String> indexList = new ArrayList<String>();
      List<Map<String, Object>> data;

      @Override
      protected Void doInBackground(Void... params) {
        List<Map<String, Object>> result = soapUtils
            .get("getGrowthTypeTwos", typeId);
        if (result != null) {
          for (int i = 0; i < result.size(); i++) {
            indexList.add(FormatUtils.getSoapString(result
                .get(i).get("gttName")));
          }
        }
        data = result;

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // The dialog is dismissed before the stale-reply check, so it also closes when the reply
        // is discarded.
        dg.dismiss();
        if (typeId != gtid) {
          return; // 已选择其他一级分类
        }
        typeTwoData = data;
        // The spinner is rebuilt even when loading fails, using the possibly empty list, so
        // options from the previous category are cleared before the toast is shown.
        initSpinner(indexList, typeTwoSp);

        if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
          Toast.makeText(AddStuGrowthActivity.this, "数据加载失败",
              Toast.LENGTH_SHORT).show();
        } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
          Toast.makeText(AddStuGrowthActivity.this, "暂无数据",
              Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  /**
   * 添加学生成长评语
   */
  private void addStuGrowth() {
    dg.setMessage("正在保存...");
    dg.show();

    new AsyncTask<Void, Void, Boolean>() {
      Map<String, Object> result;

      @Override
      protected Boolean doInBackground(Void... params) {
        SoapUtils soapUtils = new SoapUtils();
        result = soapUtils.getMapByMap("addStuGrowth", gttid,
            myUser.getCampusID(), myUser.getUserMyId(), s_myids, cs_id,
            comment);

        // This only reports whether a map came back; the server's own success flag is checked on
        // the UI thread.
        return result != null ? true : false;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        dg.dismiss();

        // The screen closes only when the reply's success field reads exactly true. A missing map
        // or any other value shows the failure toast and keeps the entered data.
        if (success && "true".equals(FormatUtils.getSoapString(result
            .get("success")))) {
          finish();
        } else {
          Toast.makeText(AddStuGrowthActivity.this, "发送失败，请检查网络！",
              Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  /**
   * 检查评语类型是否选择
   */
  private boolean checkType() {
    boolean isOk = false;

    if (gttid == 0) {
      Toast.makeText(AddStuGrowthActivity.this, "请选择评语类型！",
          Toast.LENGTH_SHORT).show();
    } else {
      isOk = true;
    }

    return isOk;
  }

  /**
   * 检查评语内容是否为空
   */
  private boolean checkComment() {
    boolean isOk = false;
    // Stored in the field so the background save task can read it.
    comment = commentText.getText().toString();

    // Only a completely empty string is rejected; text made only of spaces passes.
    if (comment.equals("")) {
      Toast.makeText(AddStuGrowthActivity.this, "请输入评语内容！",
          Toast.LENGTH_SHORT).show();
    } else {
      isOk = true;
    }

    return isOk;
  }
}
