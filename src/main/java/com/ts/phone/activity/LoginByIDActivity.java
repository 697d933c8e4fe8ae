/*
 * Logs a user in by ID and password through the SOAP method "loginById" and stores the returned
 * profile. Two SharedPreferences files are used. "loginFile" holds the last successful login and
 * its profile fields, and "id_users" maps each ID that has logged in to the returned "userPwd".
 * That second file feeds the ID suggestions and refills the password whenever the ID text changes.
 * A login click hashes the typed password unless it is 32 characters long, shows a non-cancelable
 * progress dialog and runs UserLoginTask. A non-empty result is saved, and then MainActivity
 * starts and this activity finishes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.MD5;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

public class LoginByIDActivity extends Activity implements TextWatcher,
		View.OnClickListener {

	private static final String TAG = "LoginByIDActivity";
	private ActionBar actionBar;
	private MyApplication app;
	private AutoCompleteTextView inputUser;
	private EditText inputPwd;
	private Button loginBtn;
	private SharedPreferences loginSp, idUsersp;
	private ProgressDialog dg;
	private UserLoginTask mAuthTask = null;

	protected void onCreate(Bundle savedInstanceState) {
		// On API levels above 8, the thread policy logs disk and network access on the main
		// thread. The VM policy logs leaked SQLite objects and then kills the process.
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads().detectDiskWrites()
							.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_id);
		app = MyApplication.getInstance();
		app.addActivity(this);
		initCustomActionBar();
		// initData must run before initLoginView, which reads loginSp.
		initData();
		initLoginView();
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources().getString(R.string.login_by_id);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginByIDActivity.this,
						StartActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initLoginView() {
		inputUser = (AutoCompleteTextView) findViewById(R.id.user);
		inputPwd = (EditText) findViewById(R.id.password);
		loginBtn = (Button) findViewById(R.id.btn_login);
		String userID = loginSp.getString("ID", "");
		
		// The last successful ID and its stored password are filled in before the text watcher is
		// registered, so this prefill does not trigger afterTextChanged.
		if (!userID.equals("")) {
			inputUser.setText(userID);
			inputPwd.setText(loginSp.getString("IDPwd", ""));
			inputPwd.setEms(10);
		}
		// Suggestions appear after a single typed character.
		inputUser.setThreshold(1);
		inputUser.addTextChangedListener(this);
		loginBtn.setOnClickListener(this);
		initDg();
	}

	public void initData() {
		loginSp = getSharedPreferences("loginFile", MODE_PRIVATE);
		idUsersp = getSharedPreferences("id_users", MODE_PRIVATE);
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在验证身份信息，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String pwd = inputPwd.getText().toString();
			// Any 32-character value is sent unchanged as an already hashed password, such as the
			// remembered one. A shorter or longer input, for example the 6 characters "abc123", is
			// hashed first.
			if (pwd.length() != 32) {
				// 记住的密码已是md5(同StartActivity),输入的密码进行md5加密
				pwd = MD5.md5s(pwd);
			}
			attemptLogin(inputUser.getText().toString(), pwd);
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each change to the ID field replaces the password with the value stored for that exact
		// ID in id_users, or with empty text for an unknown ID.
		String pwd = idUsersp.getString(inputUser.getText().toString(), "");
		inputPwd.setText(pwd);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The suggestion adapter is rebuilt from every key in id_users on each text change, so IDs
		// saved by an earlier login show up.
		String[] allUserName = idUsersp.getAll().keySet()
				.toArray(new String[0]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, allUserName);
		inputUser.setAdapter(adapter);
	}

	public void attemptLogin(String id, String pwd) {
		mAuthTask = new UserLoginTask(id, pwd);
		// The Cancel button is rebound for each attempt so that it cancels the current task. After
		// cancel(true), onCancelled runs instead of onPostExecute.
		dg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAuthTask.cancel(true);
					}
				});
		dg.show();
		// A new task is built for each attempt, because an AsyncTask instance can be executed only
		// once.
		mAuthTask.execute((Void) null);
	}

	/**
	 * Copies the server result into loginFile under fixed keys. tloginlen and sloginlen are
	 * present because doInBackground copied them from t_loginLen and s_loginLen.
	 */
	public void setLoginData(Map<String, Object> result) {
		SharedPreferences.Editor editor = loginSp.edit();
		editor.putString("ID", inputUser.getText().toString());
		// 只保存md5密码,不保存明文
		editor.putString("IDPwd", FormatUtils.getSoapString(result.get("userPwd")));
		editor.putString("schoolName",
				FormatUtils.getSoapString(result.get("schoolName")));
		editor.putLong("schoolID",
				FormatUtils.getSoapLong(result.get("schoolID")));
		editor.putInt("schoolType",
				FormatUtils.getSoapInt(result.get("schoolType")));
		editor.putString("schoolName",
				FormatUtils.getSoapString(result.get("schoolName")));
		editor.putLong("campusID",
				FormatUtils.getSoapLong(result.get("campusID")));
		editor.putString("campusName",
				FormatUtils.getSoapString(result.get("campusName")));
		editor.putString("userID",
				FormatUtils.getSoapString(result.get("userID")));
		editor.putString("userPwd",
				FormatUtils.getSoapString(result.get("userPwd")));
		editor.putLong("userMyId",
				FormatUtils.getSoapLong(result.get("userMyId")));
		editor.putLong("fID",
				FormatUtils.getSoapLong(result.get("fID")));
		editor.putString("userName",
				FormatUtils.getSoapString(result.get("userName")));
		editor.putInt("userType",
				FormatUtils.getSoapInt(result.get("userType")));
		editor.putString("userRole",
				FormatUtils.getSoapString(result.get("userRole")));
		editor.putString("ssid", FormatUtils.getSoapString(result.get("ssid")));
		editor.putString("ssName",
				FormatUtils.getSoapString(result.get("ssName")));
		editor.putString("photo",
				FormatUtils.getSoapString(result.get("photo")));
		editor.putString("tloginlen",
				FormatUtils.getSoapString(result.get("tloginlen")));
		editor.putString("sloginlen",
				FormatUtils.getSoapString(result.get("sloginlen")));
		editor.putString("cl_id",
				FormatUtils.getSoapString(result.get("cl_id")));
		editor.putString("g_id",
				FormatUtils.getSoapString(result.get("g_id")));
		editor.putInt("isOnduty",
				FormatUtils.getSoapInt(result.get("isOnduty")));
		editor.commit();
		// Also records this ID with the returned userPwd in id_users, which is later used for
		// suggestions and for refilling the password.
		idUsersp.edit()
				.putString(inputUser.getText().toString(),
						FormatUtils.getSoapString(result.get("userPwd"))).commit();
	}

	public void goMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs the login call off the main thread and keeps the returned map in result, so that
	 * onPostExecute can save it.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		private final String id;
		private final String pwd;
		Map<String, Object> result;

		UserLoginTask(String id, String pwd) {
			this.id = id;
			this.pwd = pwd;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SoapUtils soapUtils = new SoapUtils();
			result = soapUtils.getMap("loginById", id, pwd);
			// Success means a non-null, non-empty map. Only then are the two login-length values
			// copied under the keys that setLoginData reads.
			if (result != null && result.size() != 0) {
				result.put("tloginlen", FormatUtils.getSoapString(result.get("t_loginLen")));
				result.put("sloginlen", FormatUtils.getSoapString(result.get("s_loginLen")));
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Both the success and failure paths clear the task reference and close the dialog
			// before showing a toast.
			mAuthTask = null;
			dg.dismiss();
			if (success) {
				Toast.makeText(LoginByIDActivity.this, "登录成功",
						Toast.LENGTH_SHORT).show();
				setLoginData(result);
				goMainActivity();
			} else {
				Toast.makeText(LoginByIDActivity.this, "登录失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancelling from the dialog ends here, with no data saved and the activity left open.
			mAuthTask = null;
			dg.dismiss();
			Toast.makeText(LoginByIDActivity.this, "取消登录",
					Toast.LENGTH_SHORT).show();
		}
	}
}
