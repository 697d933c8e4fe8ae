/*
 * Lets the user pick a school through four chained spinners (province, city, county, school), each
 * level loaded from a SOAP call in an AsyncTask. Choosing an item stores its id and loads the next
 * level, so one selection cascades downward. Choosing a school also stores its login fields and
 * writes the server settings into the "loginFile" preferences. A school id saved from an earlier
 * login preselects every level by taking numeric prefixes of it. The round button then passes the
 * chosen school to LoginBySchoolActivity.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectSchoolActivity extends Activity implements AdapterView.OnItemSelectedListener{

	private Spinner sp_province;
	private Spinner sp_city;
	private Spinner sp_county;
	private Spinner sp_school;
	private Button btn_next;
	
	private ProgressDialog dialog;
	
	// 记录省、市、县的id号
	private String provinceID;
	private String cityID;
	private String countyID;
	private String schoolID;
	/**
	 * Teacher and student login-length values and the school name, copied from the selected
	 * school's map and forwarded as extras on the next button.
	 */
	private String tloginlen;
	private String sloginlen;
	private String schoolName;
	
	/**
	 * Province names for the province spinner, in the same order as provinceList, so a spinner
	 * position indexes both lists.
	 */
	private List<String> indexList;
	
	// 存放加载的省市县学校数据
	private List<Map<String, Object>> provinceList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cityList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> countyList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> schoolList = new ArrayList<Map<String, Object>>();
	
	private MyApplication app;
	
	// 适配器
	private ArrayAdapter<String> adapter;
	
	// 自定义title
	private ActionBar actionBar;
	private SharedPreferences loginSp;
	
	/**
	 * School id stored by a previous login, or 0 when none is stored; each level derives its
	 * default selection from it.
	 */
	private long lastSchoolID;
	
	private static final String TAG = "SelectSchoolActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_school);
		
		app = MyApplication.getInstance();
		app.addActivity(this);
		
		initCustomActionBar();
		initDg();
		
		sp_province = (Spinner) findViewById(R.id.sp_province);
		sp_city = (Spinner) findViewById(R.id.sp_city);
		sp_county = (Spinner) findViewById(R.id.sp_county);
		sp_school = (Spinner) findViewById(R.id.sp_school);
		
		sp_province.setOnItemSelectedListener(this);
		sp_city.setOnItemSelectedListener(this);
		sp_county.setOnItemSelectedListener(this);
		sp_school.setOnItemSelectedListener(this);
		
		btn_next = (Button) findViewById(R.id.next_to_login);
		
		// Makes the button square using the larger measured side, for example 120 wide by 80 high
		// becomes 120 by 120; the listener removes itself so this runs only on the first draw.
		ViewTreeObserver vto = btn_next.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				btn_next.getViewTreeObserver().removeOnPreDrawListener(this);
				int height = btn_next.getMeasuredHeight();
				int width = btn_next.getMeasuredWidth();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn_next.getLayoutParams();
				if (width > height) {
					params.width = width;
					params.height = width;
				} else {
					params.width = height;
					params.height = height;
				}
				btn_next.setLayoutParams(params);
				return true;
			}
		});
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectSchoolActivity.this, LoginBySchoolActivity.class);
				
				// schoolID stays null until the school spinner reports a selection, so the user
				// cannot move on before the school list has loaded and fired.
				if (schoolID != null && !schoolID.equals("")) {
					// By this point the school branch of onItemSelected has already written
					// server_url, web_name and service_name into loginFile.
					app.changeServerUrl();
					
					intent.putExtra("schoolID", Long.parseLong(schoolID));
					intent.putExtra("tloginlen", tloginlen);
					intent.putExtra("sloginlen", sloginlen);
					intent.putExtra("schoolName", schoolName);
					startActivity(intent);
					SelectSchoolActivity.this.finish();
				}
				else {
					Toast.makeText(SelectSchoolActivity.this, "请选择学校才能进行下一步！", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// Same preferences file that onItemSelected writes the server settings into.
		loginSp = getSharedPreferences("loginFile", Activity.MODE_PRIVATE);
		lastSchoolID = loginSp.getLong("schoolID", 0);
		
		getProvinceData();
	}
	
	private void initCustomActionBar() {
		
		//激活自定义事件
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// 显示自定义
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.select_school);
		titleTv.setText(title);
		Button backBtn = (Button)actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns to StartActivity and finishes this screen instead of simply popping
				// it.
				Intent intent = new Intent(SelectSchoolActivity.this, StartActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	private void initDg() {
		
		dialog = new ProgressDialog(this);
		dialog.setTitle("提示：");
		dialog.setMessage("正在加载数据...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, and only getProvinceData shows it, dismissing it in its onPostExecute;
		// later levels load without a dialog.
		dialog.setCancelable(false);
		dialog.setMax(100);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Each list is filled from the same result as its spinner's names and in the same order,
		// so position indexes the matching map; setAdapter and setSelection calls from the loaders
		// also arrive here, which drives the cascade.
		switch(parent.getId()) {
			case R.id.sp_province:
				provinceID = FormatUtils.getSoapString(provinceList.get(position).get("p_id"));
				getCityData();
				break;
			case R.id.sp_city:
				cityID = FormatUtils.getSoapString(cityList.get(position).get("c_id"));
				getCountyData();
				break;
			case R.id.sp_county:
				countyID = FormatUtils.getSoapString(countyList.get(position).get("ct_id"));
				getSchoolData();
				break;
			case R.id.sp_school:
				Map<String, Object> school = schoolList.get(position);
				schoolID = FormatUtils.getSoapString(school.get("sl_id"));
				schoolName = FormatUtils.getSoapString(school.get("sl_name"));
				tloginlen = FormatUtils.getSoapString(school.get("tloginlen"));
				sloginlen = FormatUtils.getSoapString(school.get("sloginlen"));
				
				String url = FormatUtils.getSoapString(school.get("server_url"));
				String web_name = FormatUtils.getSoapString(school.get("web_name"));
				String service_name = FormatUtils.getSoapString(school.get("service_name"));
				Log.d(TAG, "server_url:" + url + ", web_name:" + web_name + ", service_name:" + service_name);
				// Each of the three server fields falls back to its ConstantData default when the
				// school map yields an empty string, so loginFile always holds a value for all
				// three keys.
				if (!"".equals(url)) {
					loginSp.edit().putString("server_url", url).commit();
				} else {
					loginSp.edit().putString("server_url", ConstantData.SERVER_URL).commit();
				}
				if (!"".equals(web_name)) {
					loginSp.edit().putString("web_name", web_name).commit();
				} else {
					loginSp.edit().putString("web_name", ConstantData.WEB_NAME).commit();
				}
				if (!"".equals(service_name)) {
					loginSp.edit().putString("service_name", service_name).commit();
				} else {
					loginSp.edit().putString("service_name", ConstantData.SERVICE_NAME).commit();
				}
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	// 将查询到的数据加载到Spinner上
	private void adapterData(List<String> list, Spinner spin) {
		// The adapter field is overwritten on every call; each spinner keeps the adapter it was
		// given.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}
	
	// 获取省份数据
	private void getProvinceData() {
		
		// Replaced before the background task fills it; onPostExecute reads it after
		// doInBackground finishes.
		indexList = new ArrayList<String>();
		dialog.show();
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				List<Map<String, Object>> result = soapUtils.get("getProvincens");
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(result.get(i).get("p_name")));
					}
				} 
				// May become null when the call returns nothing; onPostExecute treats null and
				// empty the same way.
				provinceList = result;
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
				if (provinceList == null || provinceList.size() == 0) {
					Toast.makeText(SelectSchoolActivity.this, "获取省份数据失败", Toast.LENGTH_SHORT).show();
				} else {
					adapterData(indexList, sp_province);
					// 根据学校id设置省份的默认值
					String lastProvinceID = String.valueOf(lastSchoolID/100000000);
					int position = getPositionByID(provinceList, "p_id", lastProvinceID);
					sp_province.setSelection(position);
				}
			}
			
		};
		asyncTask.execute((Void)null);
	}
	
	// 获取城市数据
	private void getCityData() {
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			List<String> indexList = new ArrayList<String>();
			List<Map<String, Object>> list;

			@Override
			protected Void doInBackground(Void... params) {
				
				SoapUtils soapUtils = new SoapUtils();
				List<Map<String, Object>> result = soapUtils.get("getCitys", provinceID);
		
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(result.get(i).get("c_name")));
					}
				}
				list = result;
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Assigned on the UI thread; the adapter is replaced even when the call failed, so
				// the spinner shows an empty list instead of cities from an earlier province.
				cityList = list;
				adapterData(indexList, sp_city);
				if (cityList == null || cityList.size() == 0) {
					Toast.makeText(SelectSchoolActivity.this, "获取城市数据失败", Toast.LENGTH_SHORT).show();
				} else {
					// 根据学校id设置城市的默认值
					String lastCityID = String.valueOf(lastSchoolID/1000000);
					int position = getPositionByID(cityList, "c_id", lastCityID);
					sp_city.setSelection(position);
				}
			}
			
		};
		asyncTask.execute((Void)null);
	}
	
	// 获取县、区数据
	private void getCountyData() {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			List<String> indexList = new ArrayList<String>();
			List<Map<String, Object>> list;

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				List<Map<String, Object>> result = soapUtils.get("getCountys", cityID);
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(result.get(i).get("ct_name")));
					}
				}
				list = result;
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				countyList = list;
				adapterData(indexList, sp_county);
				if (countyList == null || countyList.size() == 0) {
					Toast.makeText(SelectSchoolActivity.this, "获取县区数据失败", Toast.LENGTH_SHORT).show();
				} else {
					// 根据学校id设置县区的默认值
					String lastCountyID = String.valueOf(lastSchoolID/10000);
					int position = getPositionByID(countyList, "ct_id", lastCountyID);
					sp_county.setSelection(position);
				}
			}
		};
		asyncTask.execute((Void)null);
	}
	
	
	// 获取学校数据
	private void getSchoolData() {
			
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			List<String> indexList = new ArrayList<String>();
			List<Map<String, Object>> list;

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				List<Map<String, Object>> result = soapUtils.get("getSchools", countyID);
				Log.d(TAG, "school: " + result);
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						indexList.add(FormatUtils.getSoapString(result.get(i).get("sl_name")));
					}
				}
				list = result;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				schoolList = list;
				adapterData(indexList, sp_school);
				if (schoolList == null || schoolList.size() == 0) {
					Toast.makeText(SelectSchoolActivity.this, "获取学校数据失败", Toast.LENGTH_SHORT).show();
				} else {
					// 根据学校id设置学校的默认值
					int position = getPositionByID(schoolList, "sl_id", String.valueOf(lastSchoolID));
					sp_school.setSelection(position);
				}
			}
		};
		asyncTask.execute((Void)null);
	}
	
	/**
	 * 根据value值获得传入集合中该数据所在的位置，用于设置默认值，找不到时返回0
	 */
	private int getPositionByID(List<Map<String, Object>> list, String key, String value) {
		// Stays 0 when no entry matches or the list is empty, so the spinner falls back to its
		// first item.
		int position = 0;

		for (int i = 0; i < list.size(); i++) {
			String id = FormatUtils.getSoapString(list.get(i).get(key));
			if (id.equals(value)) {
				position = i;
				break;
			}
		}
		return position;
	}
}
