/*
 * Lets a user record one classroom-performance entry for the students passed in by the launching
 * intent, whose names are shown in a scrollable text view. The performance types come from a fixed
 * local list of four built by getCpTypes, so the spinner is filled without a network call. Saving
 * checks the type and detail text, then sends them over SOAP in a background task with the user's
 * id, campus, csc_id and student ids. On success it returns to ClassPerListActivity. putCpNames
 * maps stored type codes in rows carrying cp_type back to the same labels.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddClassPerActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private static String TAG = AddClassPerActivity.class.getSimpleName();
	private ActionBar actionBar;

	private User myUser;

	private ProgressDialog dg;

	private MyApplication app;

	private Spinner typeSp;
	private List<String> indexList;
	private ArrayAdapter<String> adapter;
	private List<Map<String, Object>> typeData;

	private EditText cpDetailText;
	private TextView selectedStu;

	private String s_myids;
	private String s_names;
	private String csc_id;
	/**
	 * -1 marks no type chosen, because 0 is a real code, the first entry of getCpTypes.
	 */
	private int cp_type;
	private String cp_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_classper);

		initCustomActionBar();
		initDg();
		// initData must come before initView, which shows the s_names that initData reads from the
		// intent.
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
			// Short-circuits on the type check, so checkComment, which also stores cp_detail for
			// the upload, runs only once a type is set.
			if (checkType() && checkComment()) {
				addRecord();
			}
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		switch (adapterView.getId()) {
		case R.id.sp_cp_type:
			// Position maps straight to a code here: getCpTypes puts index i in cp_type, so the
			// third label gives cp_type 2.
			cp_type = FormatUtils.getSoapInt(typeData.get(position).get("cp_type"));
			Log.d(TAG, "selected cp_type:"+cp_type);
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
		String title = getResources().getString(R.string.title_activity_add_cp);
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

	private void initView() {
		selectedStu = (TextView) findViewById(R.id.cp_selected_stu);
		// Lets a long list of selected names scroll inside the text view.
		selectedStu.setMovementMethod(ScrollingMovementMethod.getInstance());
		typeSp = (Spinner) findViewById(R.id.sp_cp_type);
		cpDetailText = (EditText) findViewById(R.id.cp_detail);
		typeSp.setOnItemSelectedListener(this);
		selectedStu.setText(s_names);
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		Bundle bundle = getIntent().getExtras();
		s_myids = bundle.getString("s_myids");
		s_names = bundle.getString("s_names");
		csc_id = bundle.getString("csc_id");
		// Set before any spinner callback so that checkType can detect a missing selection.
		cp_type=-1;
	}

	private void initSpinner(List<String> list, Spinner spin) {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	private void getTypeData() {
		indexList = new ArrayList<String>();
		// Runs synchronously with no progress dialog, since the types come from getCpTypes and not
		// from the server.
		typeData=getCpTypes();
		for(int i=0;i<typeData.size();i++){
			indexList.add(FormatUtils.getSoapString(typeData.get(i).get("cp_name")));
		}
		initSpinner(indexList, typeSp);
	}

	private void addRecord() {
		dg.setMessage("正在保存...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;

			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// Unlike the attendance insert, this call carries no type name, only the cp_type
				// code, followed by the detail text.
				result = soapUtils
						.getMapByMap("insertClassPerformance",
								myUser.getUserMyId(), myUser.getCampusID(),
								csc_id, changeStuIds(s_myids), cp_type,
								cp_detail);
				return result == null ? false : true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();
				// Success needs a non-null map whose success field reads as the string true; a
				// missing response falls to the network-failure toast.
				if (result != null && "true".equals(FormatUtils
						.getSoapString(result.get("success")))) {

					Intent intent_refresh = new Intent(
							AddClassPerActivity.this, ClassPerListActivity.class);
					// CLEAR_TOP brings an existing ClassPerListActivity in the back stack to the
					// top and closes the activities above it; finish then closes this screen.
					intent_refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent_refresh);
					finish();
				} else {
					Toast.makeText(AddClassPerActivity.this, "发送失败，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private boolean checkType() {
		boolean ret = false;
		// Only the -1 sentinel fails; any code from 0 to 3 passes.
		if (-1==cp_type) {
			Toast.makeText(this, "请选择课堂表现所属类型！", Toast.LENGTH_SHORT)
					.show();
		} else {
			ret = true;
		}
		return ret;
	}

	private boolean checkComment() {
		boolean ret = false;
		cp_detail = cpDetailText.getText().toString();
		// Only an exactly empty string is rejected; text made only of spaces passes.
		if (cp_detail.equals("")) {
			Toast.makeText(this, "请输入表现内容！", Toast.LENGTH_SHORT).show();
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Same conversion as in the attendance screen: "5;6;" becomes "5,6", and only one trailing
	 * comma is removed.
	 */
	private String changeStuIds(String ids) {
		String result = ids.replaceAll(";", ",");
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	/**
	 * Builds rows whose cp_type is the array index and whose cp_name is the label, so the order of
	 * typeNames sets the codes sent to the server.
	 */
	public static List<Map<String, Object>> getCpTypes(){
		List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
		String[] typeNames={"满意","鼓励","仍需努力","不专心"};
		for(int i=0;i<typeNames.length;i++){
			Map<String,Object>map=new HashMap<String,Object>();
			map.put("cp_type", i);
			map.put("cp_name", typeNames[i]);
			list.add(map);
		}
		return list;
	}
	
	/**
	 * Adds a cp_name to each map in place from its cp_type, using the same labels and order as
	 * getCpTypes; any other code, such as 4 or -1, gets a catch-all label, so the two methods must
	 * be changed together.
	 */
	public static void putCpNames(List<Map<String, Object>> list){
		for(Map<String, Object>map:list){
			int cp_type=FormatUtils.getSoapInt(map.get("cp_type"));
			switch (cp_type) {
			case 0:
				map.put("cp_name", "满意");
				break;
			case 1:
				map.put("cp_name", "鼓励");
				break;
			case 2:
				map.put("cp_name", "仍需努力");
				break;
			case 3:
				map.put("cp_name", "不专心");
				break;
			default:
				map.put("cp_name", "其它");
				break;
			}
		}
	}
}
