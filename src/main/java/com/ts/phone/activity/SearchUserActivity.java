/*
 * Lets the user find another user by typed text, either in the logged-in user's own school or in a
 * school picked on a separate screen, and returns the chosen match to the caller. Typing shows two
 * search options. The local option searches at once with the user's own school id. The other
 * option first loads the school list over SOAP and opens SearchSchoolActivity for a result, whose
 * returned "sl_id" then drives the same search. The background tasks fill the fields schoolList
 * and userList, which their onPostExecute reads on the UI thread, so searchUser and searchSchoolId
 * must be set before searchUser() runs.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.List;
import java.util.Map;

public class SearchUserActivity extends Activity implements
		View.OnClickListener {
	private final static String TAG = "SearchUserActivity";
	/**
	 * Result code passed to setResult when a user is picked, so the caller can recognise a
	 * completed selection.
	 */
	public static final int GO_PREVIOUS_ACTIVITY = 1;
	private List<Map<String, Object>> schoolList;
	private List<Map<String, Object>> userList;
	private ClearEditText searchUserEdit;
	private Button searchLocalBtn, searchOtherBtn, cancelBtn;
	private LinearLayout optionLayout;
	private ListView listView;
	private User myUser;
	/**
	 * Fixed widths that showSearchUser uses to format the ids of type 1 and type 2 users; they are
	 * read once from the logged-in user in initDatas.
	 */
	private int tloginlen, sloginlen;
	private static final int REQUEST_SCHOOL = 1;
	private ProgressDialog dg;
	/**
	 * Text of the pending search, set by onClick or onActivityResult just before searchUser() and
	 * read on the background thread.
	 */
	private String searchUser;
	private long searchSchoolId;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user);
		app = MyApplication.getInstance();
		app.addActivity(this);
		// initDatas runs first so myUser is available before any click handler set up in initViews
		// can read it.
		initDatas();
		initViews();
	}

	private void initDatas() {
		myUser = app.getUserInfo();
		sloginlen = FormatUtils.getSoapInt(myUser.getSloginlen());
		tloginlen = FormatUtils.getSoapInt(myUser.getTloginlen());
	}

	private void initViews() {
		searchUserEdit = (ClearEditText) findViewById(R.id.search_user_edit);
		cancelBtn = (Button) findViewById(R.id.cancel_search_user);
		optionLayout = (LinearLayout) findViewById(R.id.school_options);
		searchLocalBtn = (Button) findViewById(R.id.search_local_school);
		searchOtherBtn = (Button) findViewById(R.id.search_other_school);
		listView = (ListView) findViewById(R.id.search_result);
		cancelBtn.setOnClickListener(this);
		searchLocalBtn.setOnClickListener(this);
		searchOtherBtn.setOnClickListener(this);
		searchUserEdit.requestFocus();
		// Every edit hides the current results and rebuilds the option labels, so a result list
		// never stays visible under changed text.
		searchUserEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				showOptions(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the row from userList, the same list the adapter shows, so the clicked
				// position maps directly to its map.
				String userName = FormatUtils.getSoapString(userList.get(
						position).get("name"));
				long myId = FormatUtils.getSoapLong(userList.get(position)
						.get("myId"));
				long userId = FormatUtils.getSoapLong(userList.get(position)
						.get("userId"));
				int userType = FormatUtils.getSoapInt(userList.get(position)
						.get("type"));
				// 点击项时的回调函数
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("userName", userName);
				bundle.putLong("userId", userId);
				bundle.putLong("myId", myId);
				bundle.putInt("userType", userType);
				intent.putExtras(bundle);
				// The name, ids and type travel back in the result extras, and finish() returns
				// control to the caller straight away.
				setResult(GO_PREVIOUS_ACTIVITY, intent);
				finish();
			}
		});
		// The dialog is created here because both search paths call dg.show() and would fail
		// without it.
		initDg();
	}

	private void showOptions(String filterStr) {
		listView.setVisibility(View.GONE);
		// Empty text hides both options, so no search can start with blank input.
		if (TextUtils.isEmpty(filterStr)) {
			optionLayout.setVisibility(View.GONE);
		} else {
			searchLocalBtn.setText("找本校：" + filterStr);
			searchOtherBtn.setText("找外校：" + filterStr);
			optionLayout.setVisibility(View.VISIBLE);
		}
	}

	// 去选学校页面
	private void goSelectSchoolActivity() {
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// The result lands in the shared schoolList field, and onPostExecute reads it
				// after the background work finishes.
				schoolList = soapUtils.get("getSchools", "0");
				return null;
			}

			protected void onPostExecute(Void result) {
				dg.dismiss();
				// An empty list is reported as a load failure, and the school picker is not
				// opened.
				if (schoolList.size() == 0) {
					Toast.makeText(SearchUserActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(SearchUserActivity.this,
							SearchSchoolActivity.class);
					// The list is wrapped in SerializableMap so it fits into the Bundle as one
					// Serializable value.
					SerializableMap myMap = new SerializableMap();
					myMap.setListMap(schoolList);
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", myMap);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_SCHOOL);
				}
			}
		}.execute();
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss it while a task runs; each task's
		// onPostExecute dismisses it.
		dg.setCancelable(false);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_search_user:
			this.finish();
			break;
		// 当搜本校
		case R.id.search_local_school:
			// A local search always uses the logged-in user's own school id.
			searchSchoolId = myUser.getSchoolID();
			searchUser = searchUserEdit.getText().toString();
			searchUser();
			break;
		// 搜别的学校
		case R.id.search_other_school:
			goSelectSchoolActivity();
			break;
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
		// Any other request code, any other result code, or a null intent leaves the search state
		// untouched.
		if (requestCode == REQUEST_SCHOOL && resultCode == SearchSchoolActivity.GO_PREVIOUS_ACTIVITY
				&& data != null) {
			searchSchoolId = data.getExtras().getLong("sl_id");
			// The text is read again on return, so edits made before leaving for the picker are
			// the ones searched.
			searchUser = searchUserEdit.getText().toString();
			Log.d(TAG, "searchSchoolId:" + searchSchoolId);
			searchUser();
		}
	}

	private void searchUser() {
		optionLayout.setVisibility(View.GONE);
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// Input that FormatUtils.isNumeric accepts is searched as an id and anything else
				// as a name; for example "1024" goes to searchUserById.
				if (FormatUtils.isNumeric(searchUser)) {
					userList = soapUtils.get("searchUserById",
							searchUser, searchSchoolId);
				} else {
					userList = soapUtils.get("searchUserByName",
							searchUser, searchSchoolId);
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				dg.dismiss();
				if (userList.size() == 0) {
					Toast toast = Toast.makeText(SearchUserActivity.this,
							"没有此用户", 0);
					toast.setGravity(Gravity.TOP, 0, 150);
					toast.show();
				} else {
					showSearchUser();
				}
			}
		}.execute();
	}

	private void showSearchUser() {
		listView.setVisibility(View.VISIBLE);
		// Writes a "showName" entry into each map in place, because the adapter binds only that
		// key.
		for (int i = 0; i < userList.size(); i++) {
			Map<String, Object> map = userList.get(i);
			String showName = FormatUtils.getSoapString(map.get("name"));
			int userType = FormatUtils.getSoapInt(map.get("type"));
			// Type 1 ids are formatted by FormatUtils.getStaticLengthStr at width tloginlen, type
			// 2 ids at width sloginlen; for any other type the raw id is appended, so name "abc"
			// with id 42 shows "abc(42)".
			if (1 == userType) {
				showName += ("(" + FormatUtils.getStaticLengthStr(
						FormatUtils.getSoapLong(map.get("userId")),
						tloginlen) + ")");
			} else if (2 == userType) {
				showName += ("(" + FormatUtils.getStaticLengthStr(
						FormatUtils.getSoapLong(map.get("userId")),
						sloginlen) + ")");
			} else {
				showName += ("(" + FormatUtils.getSoapLong(map.get("userId"))
						+ ")");
			}
			map.put("showName", showName);
		}
		initAdapter(listView, userList);
	}

	private void initAdapter(ListView listView, List<Map<String, Object>> listData) {
		// Binds each map's "showName" to R.id.friendsname in the searchitem row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, listData,
				R.layout.searchitem, new String[] { "showName" },
				new int[] { R.id.friendsname });
		listView.setAdapter(adapter);
	}

}
