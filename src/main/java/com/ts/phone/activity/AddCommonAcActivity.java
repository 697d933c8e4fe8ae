/*
 * Collects one routine-performance record for the students named in the intent extras and saves it
 * through a SOAP call. On creation it reads the student ids, names and class id, then loads the
 * record categories in the background into the spinner. The spinner sets cai_id and the radio
 * group sets ca_type; both start at -1, meaning nothing is chosen yet. Tapping save runs three
 * checks and, if all pass, posts a JSON payload. When the reply reports success, it opens
 * CommonAcListActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommonAcActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

	private static String TAG = AddCommonAcActivity.class.getSimpleName();
	/**
	 * These two values are sent as ca_type; -1 means neither radio button has been checked yet.
	 */
	public static int TYPE_ADD_SCORE = 0;
	public static int TYPE_REDUCE_SCORE = 1;
	private MyApplication app;
	private User myUser;
	private ActionBar actionBar;
	private ProgressDialog dg;
	private TextView selectedStu;
	private Spinner typeSp;
	private String ca_content;
	private RadioGroup scoreTypeRg;
	private EditText caDetailText;

	/**
	 * Rows returned by getCaindexList, in the same order as indexList, so a spinner position
	 * indexes both lists; null if the call returned nothing.
	 */
	private List<Map<String, Object>> typeData;

	private List<String> indexList;
	private ArrayAdapter<String> adapter;

	private String s_names;
	private String s_myids;
	private String cl_id;

	private int cai_id;
	private int ca_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_commonac);
		initCustomActionBar();
		initDg();
		// initData must run before initView, which displays s_names; getTypeData comes last
		// because it needs dg and typeSp.
		initData();
		initView();
		getTypeData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			// The checks short-circuit, so only the first failing check shows its toast;
			// checkComment also stores ca_content, which addRecord sends.
			if(checkType() && checkScoreType() && checkComment()){
				addRecord();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_addscore:
			ca_type = TYPE_ADD_SCORE;
			break;
		case R.id.radio_reducescore:
			ca_type = TYPE_REDUCE_SCORE;
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		switch (adapterView.getId()) {
		case R.id.sp_ca_type:
			// Positions match typeData rows because the spinner list was built from the same
			// result in order; a Spinner also reports its initial selection once the adapter is
			// set, so cai_id normally takes the first category's id without a tap.
			cai_id = FormatUtils.getSoapInt(typeData.get(position).get("cai_id"));
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources()
				.getString(R.string.title_activity_add_ca);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		saveBtn.setText("保存");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}


	private void initView(){
		selectedStu = (TextView) findViewById(R.id.ca_selected_stu);
		// Lets a long list of student names scroll inside the TextView.
		selectedStu.setMovementMethod(ScrollingMovementMethod.getInstance());
		typeSp = (Spinner) findViewById(R.id.sp_ca_type);
		caDetailText = (EditText)findViewById(R.id.ca_content);
		typeSp.setOnItemSelectedListener(this);
		scoreTypeRg = (RadioGroup) findViewById(R.id.rg_score_type);
		scoreTypeRg.setOnCheckedChangeListener(this);
		selectedStu.setText(s_names);
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();

		// The extras must be present; s_myids is later passed to changeStuIds, which needs a
		// non-null string.
		Bundle bundle = getIntent().getExtras();
		s_myids = bundle.getString("s_myids");
		s_names = bundle.getString("s_names");
		cl_id = bundle.getString("cl_id");
		
		// -1 is the "not chosen" marker that checkType and checkScoreType test.
		cai_id = -1;
		ca_type = -1;
		
	}

	private void initSpinner(List<String> list, Spinner spin) {
		adapter = new ArrayAdapter<String>(AddCommonAcActivity.this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	// 获取平时表现类型列表
	private void getTypeData() {
		// The list is filled on the background thread and only handed to an adapter in
		// onPostExecute, on the UI thread.
		indexList = new ArrayList<String>();
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				List<Map<String, Object>> result = soapUtils.get(
						"getCaindexList", myUser.getCampusID(), myUser.getSsid());
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(
								result.get(i).get("cai_name")));
					}
				}
				typeData = result;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// The spinner is built only when neither error code is set; otherwise it stays
				// empty, cai_id stays -1 and checkType blocks saving.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(AddCommonAcActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(AddCommonAcActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				} else {
					initSpinner(indexList, typeSp);
				}
			}
		}.execute();
	}

	// 添加常规表现记录
	private void addRecord() {
		// Reuses the shared dialog and only changes its message.
		dg.setMessage("正在保存...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;
			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				JSONObject json = new JSONObject();
				try {
					json.put("t_myid", myUser.getUserMyId());
					json.put("c_id", myUser.getCampusID());
					json.put("cl_id", cl_id);
					json.put("ss_id", myUser.getSsid());
					json.put("s_myids", changeStuIds(s_myids));
					json.put("cai_id", cai_id);
					json.put("ca_type", ca_type);
					json.put("ca_content", ca_content);

					// A JSONException leaves result null, so the task reports failure.
					result = soapUtils.getMapByMap("insertCommonActivity_1", json.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();

				// A non-null reply is not enough: its success field must read "true", otherwise
				// the network-failure toast is shown.
				if (result != null && "true".equals(FormatUtils.getSoapString(
						result.get("success")))) {
					Intent intent = new Intent(AddCommonAcActivity.this,
							CommonAcListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(AddCommonAcActivity.this, "发送失败，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	// 判断常规表现类型是否选择了
	private boolean checkType() {
		boolean flag = false;
		if(-1 == cai_id){
			Toast.makeText(this, "请选择平时表现所属类型！", Toast.LENGTH_SHORT).show();
		}else{
			flag = true;
		}
		return flag;
	}
	// 判断平时表现输入是否为空
	private boolean checkComment() {
		boolean flag = false;
		ca_content = caDetailText.getText().toString();
		// Only an exactly empty string is rejected; text made of spaces passes.
		if (ca_content.equals("")) {
			Toast.makeText(this, "请输入表现内容！", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 判断是否选择加减分类型
	 */
	private boolean checkScoreType() {
		boolean flag = false;
		if (-1 == ca_type) {
			Toast.makeText(this, "请选择加减分类型！", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}
	/**
	 * 把分号换成逗号，并去掉末尾的逗号，返回新的字符串
	 * @return 替换后的字符串
	 */
	private String changeStuIds(String ids){
		// replaceAll takes a regex, but ";" has no special meaning there. For "12;34;", this gives
		// "12,34,", and the check below trims it to "12,34". Only one trailing comma is removed,
		// so "12;;" becomes "12,".
		String result = ids.replaceAll(";", ",");
		if(result.endsWith(",")){
			result = result.substring(0, result.length()-1);
		}
		return result;
	}
}
