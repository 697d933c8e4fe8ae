/*
 * Decides on launch whether to log in silently or ask the user how to log in. It first shows a
 * welcome toast when the installed versionCode is greater than the one stored under "VERSION".
 * Then autoLogin either reveals the login-method buttons or sends the credentials saved in
 * "loginFile" through UserLoginTask, a background SOAP "login" call. On success the returned map
 * is written back to "loginFile" and MainActivity opens; on failure the buttons appear. Each of
 * the three navigation methods finishes this activity, so Back does not return here.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.MD5;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

/**
 * 启动界面
 * 检测是否登录过，如果是直接进入到首页面，否则进入到登录页面
 */
public class StartActivity extends Activity implements View.OnClickListener{
    /**
     * Log tag used for the login result in UserLoginTask.
     */
    private final static String TAG = "StartActivity";

    /**
     * loginSp ("loginFile") holds the account and session fields; defaultSp holds the app-wide
     * "VERSION" and "isFirst" flags.
     */
    private SharedPreferences loginSp, defaultSp;

    /**
     * Container for the two login-choice buttons; showLoginMethod makes it visible.
     */
    private LinearLayout loginMethodLayout;
    private Button loginBySchoolBtn, loginByIDBtn;

    private MyApplication app;

    /**
     * Keeps track of the running login task.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Order matters: initView must run before autoLogin, which may call showLoginMethod and touch
     * loginMethodLayout, and both preference objects must exist before showWelcome and autoLogin
     * read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        app = MyApplication.getInstance();

        initView();

        // 获取当前软件的版本号
        int currentVersion = 0;
        // If the package lookup throws, currentVersion stays 0, which is never greater than a
        // stored version of 0 or more, so no welcome is shown.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        loginSp = getSharedPreferences("loginFile", MODE_PRIVATE);
        defaultSp = PreferenceManager.getDefaultSharedPreferences(this);
        // 获取原有的版本号，默认为0
        int lastVersion = defaultSp.getInt("VERSION", 0);
        // Example: stored 3 and installed 4 shows the toast and stores 4; on the next launch 4 is
        // not greater than 4, so nothing is shown.
        if (currentVersion > lastVersion) {// 说明是第一次使用或者版本有更新，显示欢迎界面
            showWelcome(currentVersion);
        }

        autoLogin();
    }

    private void initView() {
        loginMethodLayout = (LinearLayout)findViewById(R.id.login_method_ll);
        loginBySchoolBtn = (Button)findViewById(R.id.btn_login_by_school);
        loginByIDBtn = (Button)findViewById(R.id.btn_login_by_id);

        loginBySchoolBtn.setOnClickListener(this);
        loginByIDBtn.setOnClickListener(this);
    }

    /**
     * 显示欢迎界面
     */
    public void showWelcome(int currentVersion) {
        Toast.makeText(this, "欢迎使用" + getResources().getString(R.string.en_name), Toast.LENGTH_SHORT).show();

        // 写入新的版本号
        defaultSp.edit().putInt("VERSION", currentVersion).commit();
    }

    /**
     * Only reveals the buttons; no other state changes.
     */
    private void showLoginMethod() {
        loginMethodLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks between the login chooser and a silent login with saved credentials.
     */
    private void autoLogin() {
        // Missing key defaults to true, so a fresh install always takes the chooser branch.
        boolean isFirst = defaultSp.getBoolean("isFirst", true);
        if (isFirst) {
            //显示选择登录方式的界面
            showLoginMethod();

            // The flag is cleared as soon as the chooser is shown, whether or not the user logs
            // in. A later launch with no saved password still reaches the chooser through the
            // empty-password check.
            SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
            defaultSp.edit().putBoolean("isFirst", false).commit();
        } else {
            //不是第一次登录，使用之前保存的信息登录
            long schoolID = loginSp.getLong("schoolID", 0);
            // Missing values default to schoolID 0 and empty strings.
            String userID = loginSp.getString("userID", "");
            String password = loginSp.getString("userPwd", "");

            if (password.equals("")) {
                //显示等其登录方式页面
                showLoginMethod();
            } else {
                // A saved password may be plain text or an already hashed 32-character MD5 hex
                // string. Any other length, for example a 6-character "abc123", is hashed before
                // sending.
                if (password.length() != 32) {
                    // 密码进行md5加密
                    password = MD5.md5s(password);
                }

                // Both lengths default to "0" when nothing was saved; they are sent with the login
                // request and saved again on success.
                String tloginlen = loginSp.getString("tloginlen", "0");
                String sloginlen = loginSp.getString("sloginlen", "0");

                app.changeServerUrl();
                attemptLogin(schoolID, userID, password, tloginlen, sloginlen);
            }
        }
    }

    /**
     * Builds a new task for every call and runs it off the UI thread; its outcome is handled in
     * onPostExecute on the UI thread.
     */
    public void attemptLogin(long schoolID, String userID, String password, String tloginlen, String sloginlen) {
        mAuthTask = new UserLoginTask(schoolID, userID, password, tloginlen, sloginlen);
        mAuthTask.execute((Void) null);
    }

    /**
     * 保存登录信息
     */
    public void setLoginData(Map<String, Object> result) {
        // Converts each SOAP value with FormatUtils into a typed preference. commit writes
        // synchronously, so the data is stored before goMainActivity runs in onPostExecute. The
        // tloginlen and sloginlen values are the ones the task echoed into the map.
        SharedPreferences.Editor editor = loginSp.edit();
        editor.putLong("schoolID", FormatUtils.getSoapLong(result.get("schoolID")));
        editor.putInt("schoolType", FormatUtils.getSoapInt(result.get("schoolType")));
        editor.putString("schoolName", FormatUtils.getSoapString(result.get("schoolName")));

        editor.putLong("campusID", FormatUtils.getSoapLong(result.get("campusID")));
        editor.putString("campusName", FormatUtils.getSoapString(result.get("campusName")));
        editor.putLong("userMyId", FormatUtils.getSoapLong(result.get("userMyId")));
        editor.putLong("fID", FormatUtils.getSoapLong(result.get("fID")));
        editor.putString("userName", FormatUtils.getSoapString(result.get("userName")));
        editor.putInt("userType", FormatUtils.getSoapInt(result.get("userType")));
        editor.putString("userRole", FormatUtils.getSoapString(result.get("userRole")));
        editor.putString("ssid", FormatUtils.getSoapString(result.get("ssid")));
        editor.putString("ssName", FormatUtils.getSoapString(result.get("ssName")));
        editor.putString("photo", FormatUtils.getSoapString(result.get("photo")));
        editor.putString("tloginlen", FormatUtils.getSoapString(result.get("tloginlen")));
        editor.putString("sloginlen", FormatUtils.getSoapString(result.get("sloginlen")));
        editor.putString("cl_id", FormatUtils.getSoapString(result.get("cl_id")));
        editor.putString("g_id", FormatUtils.getSoapString(result.get("g_id")));
        editor.commit();
    }

    /**
     * Opens the school-selection screen and finishes this one.
     */
    public void goLoginBySchoolActivity() {
        Intent intent = new Intent(this, SelectSchoolActivity.class);
        startActivity(intent);
        finish();
    }

    public void goLoginByIDActivity() {
        Intent intent = new Intent(this, LoginByIDActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转进入到主界面
     */
    public void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Request arguments, fixed at construction.
         */
        private final long schoolID;
        private final String mUserID;
        private final String mPassword;
        private final String tloginlen;
        private final String sloginlen;

        /**
         * Filled in doInBackground on the worker thread and read in onPostExecute after it
         * completes.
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
            result = soapUtils.getMap("login",
                    schoolID,
                    mUserID,
                    mPassword,
                    tloginlen,
                    sloginlen);
            Log.d(TAG, "登录结果：" + result);
            if (result == null || result.size() == 0) {
                return false;
            } else {
                result.put("tloginlen", tloginlen);
                result.put("sloginlen", sloginlen);
                return true;
            }
       }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the reference before branching, so it is null after either outcome.
            mAuthTask = null;

            // Success toasts, saves the reply and opens the main screen; failure toasts and falls
            // back to the login-method buttons.
            if (success) {
                Toast.makeText(StartActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                setLoginData(result);
                goMainActivity();
            } else {
                Toast.makeText(StartActivity.this, "登录失败，请检查网络或账号信息", Toast.LENGTH_SHORT).show();
                showLoginMethod();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            Toast.makeText(StartActivity.this, "取消登录", Toast.LENGTH_SHORT).show();
       }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_by_school: {
                goLoginBySchoolActivity();
                break;
            }
            case R.id.btn_login_by_id: {
                goLoginByIDActivity();
                break;
            }
            default: {
                break;
            }
        }
    }
}
