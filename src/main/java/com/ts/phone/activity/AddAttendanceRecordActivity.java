/*
 * Lets a user file one attendance record for the students passed in by the launching intent. On
 * create it loads the school's attendance types over SOAP in a background task and fills a spinner
 * with their names, and the spinner selection sets the type id and name. The save button checks
 * the type and remark, then sends the record with the user's id, campus, the intent's cs_id and
 * the student ids. On success it returns to AttendanceListActivity.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class AddAttendanceRecordActivity extends Activity implements
		View.OnClickListener,AdapterView.OnItemSelectedListener{

	private static String TAG = AddAttendanceRecordActivity.class
			.getSimpleName();
	private ActionBar actionBar;

	private User myUser;

	private ProgressDialog dg;

	private MyApplication app;
	
	private Spinner typeSp;
	private List<String> indexList;
	private ArrayAdapter<String> adapter;
	/**
	 * Raw rows behind the spinner; row i matches spinner entry i because both come from the same
	 * result list in the same order.
	 */
	private List<Map<String, Object>> typeData;
	
	private EditText remarkText;

	private String s_myids;
	private String cs_id;
	/**
	 * Stays 0 until onItemSelected copies a type id in, and checkType treats 0 as no type chosen.
	 */
	private int at_id;
	/**
	 * Set by checkComment right before addAttendanceRecord reads it, so it holds the text that
	 * passed the check.
	 */
	private String remark;
	private String at_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_attendancerecord);

		// initDg must run before getTypeData, which shows the dialog, and initData must too, since
		// the request needs myUser.
		initCustomActionBar();
		initDg();
		initView();
		initData();
		getTypeData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			// The && stops after a failed type check, so at most one warning toast shows;
			// checkComment also stores remark for the upload.
			if (checkType()&&checkComment()) {
				addAttendanceRecord();
			}
			break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		switch (adapterView.getId()) {
		case R.id.sp_ar_type:
			// Reads the row at the same position as the chosen label, e.g. picking the second
			// entry takes at_id and at_name from typeData.get(1).
			at_id = FormatUtils.getSoapInt(typeData.get(position).get("at_id"));
			at_name = FormatUtils
					.getSoapString(typeData.get(position).get("at_name"));
			break;
		}

	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources().getString(
				R.string.title_activity_add_attendancerecord);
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
		// Not cancelable, so the user cannot dismiss it while a request runs; each task's
		// onPostExecute dismisses it.
		dg.setCancelable(false);
		dg.setMax(100);
	}

	private void initView() {
		typeSp = (Spinner) findViewById(R.id.sp_ar_type);
		remarkText = (EditText)findViewById(R.id.remark_et);
		typeSp.setOnItemSelectedListener(this);
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		Bundle bundle = getIntent().getExtras();
		s_myids = bundle.getString("s_myids");
		cs_id = bundle.getString("cs_id");
	}
	
	private void initSpinner(List<String> list, Spinner spin) {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	private void getTypeData() {
		indexList = new ArrayList<String>();
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			
			SoapUtils soapUtils= new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread; indexList is only filled here and is handed to the
				// adapter later in onPostExecute, on the UI thread.
				List<Map<String, Object>> result = soapUtils.get("getAttendanceTypes", myUser.getSchoolID());
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(result.get(i)
								.get("at_name")));
					}
				}
				typeData = result;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// The SoapUtils error code, not the list, picks the outcome; the spinner is filled
				// only when neither load failure nor empty data is reported.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(AddAttendanceRecordActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(AddAttendanceRecordActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				} else {
					initSpinner(indexList, typeSp);
				}

			}
		}.execute();
	}

	private void addAttendanceRecord() {
		// Reuses the dialog built in initDg, changing only its message.
		dg.setMessage("正在保存...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;
			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils=new SoapUtils();
				result = soapUtils.getMapByMap("insertAttendanceRecord", myUser.getUserMyId(), myUser
						.getCampusID(), cs_id, changeStuIds(s_myids) , at_id,remark,at_name);
				return result == null ? false : true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();
				// Success needs a non-null map whose success field reads as the string true;
				// anything else, including no response, shows the network-failure toast.
				if(result != null && "true".equals(FormatUtils.getSoapString(result.get("success")))){
					Intent intent_refresh = new Intent(
							AddAttendanceRecordActivity.this,
							AttendanceListActivity.class);
					// CLEAR_TOP brings an AttendanceListActivity already in the back stack to the
					// top and closes the activities above it; finish removes this screen either
					// way.
					intent_refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent_refresh);
					finish();
				}else {
					Toast.makeText(
							AddAttendanceRecordActivity.this,
							"发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	private boolean checkType() {
		boolean ret = false;
		if (at_id==0) {
			Toast.makeText(this,
					"请选择考勤记录所属类型！", Toast.LENGTH_SHORT).show();
		} else {
			ret=true;
		}
		return ret;
	}
	
	private boolean checkComment() {
		boolean ret=false;
		remark=remarkText.getText().toString();
		if(remark.equals("")){
			Toast.makeText(this, "请输入备注内容！", Toast.LENGTH_SHORT).show();
		}else{
			ret=true;
		}
		return ret;
	}

	/**
	 * Turns the semicolon-separated id string into a comma-separated one and drops one trailing
	 * separator, e.g. "12;34;" becomes "12,34," and then "12,34".
	 */
	private String changeStuIds(String ids) {
		String result = ids.replaceAll(";", ",");
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
