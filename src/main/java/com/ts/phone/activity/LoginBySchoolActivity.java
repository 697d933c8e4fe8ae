/*
 * Logs a user into one school through a SOAP "login" call. It takes the school ID, the school name
 * and two login-length strings from the intent extras, or from the "loginFile" preferences when
 * there are no extras. The account field suggests every account saved in the "users" preferences
 * and fills in that account's stored password. A login click hashes the password when needed, then
 * runs UserLoginTask in the background behind a modal progress dialog. On a non-empty result it
 * saves the profile to "loginFile", saves the account and password to "users", and opens
 * MainActivity.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class LoginBySchoolActivity extends Activity implements TextWatcher,View.OnClickListener {
	
	private TextView currentSchoolTv;
	private AutoCompleteTextView inputUser;
	private EditText inputPwd;
	private Button loginBtn;// 登陆按钮
	private Button changeSchoolBtn;// 重选学校按钮
	
	private long schoolID;
	private String schoolName;
	private String tloginlen;
	private String sloginlen;
	
	private ActionBar actionBar;
	private UserLoginTask mAuthTask = null;
	private SharedPreferences loginSp;
	private SharedPreferences userSp;//用来进行登录账号和密码记录
	private MyApplication app;
	private ProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// StrictMode is set up before super.onCreate and only on SDK levels above 8. Disk and
		// network access on the main thread is only logged, but a leaked SQLite object kills the
		// process because of penaltyDeath.
		if (Build.VERSION.SDK_INT > 8) { // enable StrictMode
			// 软件上的哪一部分访问了硬盘
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			// 检测泄露的SQLite对象
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_school);
		
		app = MyApplication.getInstance();
		app.addActivity(this);

		// 初始化通用的ActionBar
		this.initCustomActionBar();

		// initData must run before initLoginView, because the view setup reads loginSp and
		// schoolName, which initData assigns.
		initData();
		this.initLoginView();
		 
	}
	
	// 初始化通用的ActionBar
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = this.getResources().getString(R.string.login_by_school);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		
		//监听返回按钮
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginBySchoolActivity.this,
						StartActivity.class);
				LoginBySchoolActivity.this.startActivity(intent);
				// Finishing here keeps the login screen off the back stack once StartActivity is
				// shown.
				LoginBySchoolActivity.this.finish();
			}
		});
	}
	
	private void initLoginView() {
		currentSchoolTv = (TextView) this.findViewById(R.id.current_school);
		inputUser = (AutoCompleteTextView) this.findViewById(R.id.user);
		inputPwd = (EditText) this.findViewById(R.id.password);
		loginBtn = (Button) this.findViewById(R.id.btn_login);
		changeSchoolBtn = (Button) this.findViewById(R.id.btn_change_school);

		currentSchoolTv.setText(schoolName);
		
		// The fields are prefilled only after an earlier successful login has stored a userID. The
		// password prefilled is the one setLoginData saved, which is the hashed value.
		String userID = loginSp.getString("userID", "");
		if(!userID.equals("") ){
			inputUser.setText(userID);
			inputPwd.setText(loginSp.getString("userPwd", ""));
			inputPwd.setEms(10);
		}
		
		// 一个字符则提示
		inputUser.setThreshold(1);
		// The watcher is registered after the prefill, so the setText calls above do not fire
		// afterTextChanged and the password from loginSp is kept.
		inputUser.addTextChangedListener(this);
		
		// 添加按钮监听事件
		loginBtn.setOnClickListener(this);
		changeSchoolBtn.setOnClickListener(this);
		
		initDg();
	}
	
	public void initData(){
		loginSp = getSharedPreferences("loginFile", Context.MODE_PRIVATE);
		userSp = getSharedPreferences("users", Context.MODE_PRIVATE);
	    
		//先接收来自上一个页面的参数值，如果没有参数就用默认的参数
	    Bundle bundle = this.getIntent().getExtras();	
	    // With no extras, the values of the last successful login are used, or the defaults 0, "",
	    // "0" and "0" if there was none.
	    if(bundle==null){
	    	schoolID = loginSp.getLong("schoolID", 0);
		    schoolName = loginSp.getString("schoolName", "");
		    tloginlen = loginSp.getString("tloginlen", "0");
		    sloginlen = loginSp.getString("sloginlen", "0");
	    }else{    
			// With extras present, a missing key comes back as 0 or null, not as the loginSp
			// defaults used in the other branch.
			schoolID = bundle.getLong("schoolID");
		    schoolName = bundle.getString("schoolName");
		    tloginlen = bundle.getString("tloginlen");
		    sloginlen = bundle.getString("sloginlen");
	    } 
	}

    //显示进度条
	private void initDg(){
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
        dg.setMessage("正在验证身份信息，请稍后..."); 
        dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by back or an outside touch. The negative button added in
        // attemptLogin is the only way to stop a login.
        dg.setCancelable(false);
        dg.setMax(100);  
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		   case R.id.btn_login:
			 String pwd = inputPwd.getText().toString();
			 // A 32-character entry is taken to be an already hashed password, as prefilled from
			 // preferences, and is sent unchanged. Any other length goes through MD5.md5s.
			 if (pwd.length() != 32) {//记住的密码已是md5(同StartActivity)
				 pwd = MD5.md5s(pwd);//MD5加密           
			 }
			 attemptLogin(schoolID,inputUser.getText().toString(),pwd,tloginlen,sloginlen);
			 break;
		   case R.id.btn_change_school:
			 goSelectSchoolActivity();
			 break;
		}
	}
	 
	/**
	 * Every edit to the account field replaces the password with the value stored under exactly
	 * that account. An account that is not stored gets the empty string, so typing a new name
	 * clears the password.
	 */
	public void afterTextChanged(Editable s) {
		// 验证账户是否已存在，如存在则自动填充密码
		String pwd = userSp.getString(inputUser.getText().toString(), "");
		inputPwd.setText(pwd);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 账户提示
		int size = userSp.getAll().size();
		String[] users = new String[size];
		String[] allUserName = userSp.getAll().keySet()
				.toArray(users);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, allUserName);
		inputUser.setAdapter(adapter);
	}


/**
 * Represents an asynchronous login task used to authenticate
 * the user.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

	private final long schoolID;
	private final String mUserID;
	private final String mPassword; 
	private final String tloginlen;
	private final String sloginlen;
	/**
	 * doInBackground fills this on the worker thread, and onPostExecute reads it on the UI thread.
	 */
	Map<String, Object> result;

	UserLoginTask(long schoolID, String userID, String password, String tloginlen, String sloginlen) {
		this.schoolID = schoolID;
		mUserID = userID;
		mPassword = password;
		this.tloginlen = tloginlen;
		this.sloginlen = sloginlen;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SoapUtils soapUtils = new SoapUtils();
	    //参数：webservice方法名，对应参数的值
		result = soapUtils.getMap(
				"login",
				schoolID,
				mUserID,
				mPassword,
				tloginlen,
				sloginlen);
		
		Boolean flag = false;		
		// A null or empty map from the service counts as a failed login.
		if(result == null || result.size() == 0){
			flag = false;
		}else {
            //连接成功时，登录才有值，因此获取两个登录时长用来写登录数据
			//登录需要用到两个时间版本号，需要每次登录成功时即时更新时间版本号的数据
			result.put("tloginlen", tloginlen );
			result.put("sloginlen", sloginlen );
			result.put("userPwd", mPassword );//只保存md5密码,不保存明文
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Clearing the reference and dismissing the dialog happen before the outcome branch, so
		// both success and failure leave the screen ready for another attempt.
		mAuthTask = null;
		dg.dismiss();
		if (success) {
			Toast.makeText(LoginBySchoolActivity.this, "登录成功",Toast.LENGTH_SHORT).show();
			setLoginData(result);//登录成功时，保存登录数据
			goMainActivity();//进入主页面
		} else {
			Toast.makeText(LoginBySchoolActivity.this, "登录失败",Toast.LENGTH_SHORT).show();		
		}
	}

	@Override
	protected void onCancelled() {
		// After cancel(true), this callback runs instead of onPostExecute, so a cancelled login
		// writes nothing to preferences.
		mAuthTask = null;
		dg.dismiss();
		
		Toast.makeText(LoginBySchoolActivity.this, "取消登录",Toast.LENGTH_SHORT).show();
	}
}


public void attemptLogin(long schoolID, String userID, String password, String tloginlen, String sloginlen) {
	// A new task is created for each attempt, because an AsyncTask instance can be executed only
	// once.
	mAuthTask = new UserLoginTask(schoolID, userID, password, tloginlen, sloginlen);
	
	// The cancel button is set again on each attempt. Its listener reads the mAuthTask field when
	// clicked, so it cancels whichever task is current.
	dg.setButton(DialogInterface.BUTTON_NEGATIVE , "取消" ,
			 new DialogInterface.OnClickListener() {
			//取消按钮的响应事件
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAuthTask.cancel(true);
			}
   });
	dg.show();
	mAuthTask.execute((Void) null);
}

public void setLoginData(Map<String, Object> result){
	SharedPreferences.Editor editor = loginSp.edit();
	// Each value goes through a FormatUtils getter by its expected type. initData later reads
	// schoolID, schoolName, tloginlen and sloginlen from here, and initLoginView reads userID and
	// userPwd.
	editor.putLong("schoolID",FormatUtils.getSoapLong(result.get("schoolID")));
	editor.putInt("schoolType",FormatUtils.getSoapInt(result.get("schoolType")));
	editor.putString("schoolName",FormatUtils.getSoapString(result.get("schoolName")));
	editor.putLong("campusID",FormatUtils.getSoapLong(result.get("campusID")));
	editor.putString("campusName",FormatUtils.getSoapString(result.get("campusName")));
	editor.putString("userID",FormatUtils.getSoapString(result.get("userID")));
	editor.putString("userPwd", FormatUtils.getSoapString(result.get("userPwd")));
	editor.putLong("userMyId",FormatUtils.getSoapLong(result.get("userMyId")));	
	editor.putLong("fID",FormatUtils.getSoapLong(result.get("fID")));
	editor.putString("userName",FormatUtils.getSoapString(result.get("userName")));
	editor.putInt("userType",FormatUtils.getSoapInt(result.get("userType")));
	editor.putString("userRole",FormatUtils.getSoapString(result.get("userRole")));
	editor.putString("ssid",FormatUtils.getSoapString(result.get("ssid")));
	editor.putString("ssName",FormatUtils.getSoapString(result.get("ssName")));
	editor.putString("photo",FormatUtils.getSoapString(result.get("photo")));
	editor.putString("tloginlen",FormatUtils.getSoapString(result.get("tloginlen")));
	editor.putString("sloginlen",FormatUtils.getSoapString(result.get("sloginlen")));
	editor.putString("cl_id",FormatUtils.getSoapString(result.get("cl_id")));
	editor.putString("g_id",FormatUtils.getSoapString(result.get("g_id")));
	
	// commit writes synchronously on the UI thread. That is the kind of disk write the StrictMode
	// thread policy will log.
	editor.commit();	
	// The "users" key is the account text as typed in the field, not the userID the server
	// returned. The value stored is the hashed password.
	userSp.edit().putString(inputUser.getText().toString(), FormatUtils.getSoapString(result.get("userPwd"))).commit();//记录用户和密码
}

public void goSelectSchoolActivity(){
	Intent intent = new Intent(LoginBySchoolActivity.this, SelectSchoolActivity.class);
	startActivity(intent);
	// Finishing here means returning from school selection starts a fresh login screen with the
	// new school passed in the extras.
	finish();//销毁本页面Activity
}

public void goMainActivity(){
	Intent intent = new Intent(LoginBySchoolActivity.this, MainActivity.class);
	startActivity(intent);//登入成功，启动主界面Activity
	// Finishing after a successful login keeps back navigation from MainActivity out of this
	// screen.
	finish();//登入成功销毁本身页面
}
}
