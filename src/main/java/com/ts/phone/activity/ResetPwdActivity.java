/*
 * Lets the logged-in user change their password and submits the change to the server. A click on
 * the action-bar button runs resetpwd, which calls isPwdValid to read and check the three input
 * fields into the oldPwd, newPwd and confirmPwd fields. It then matches the old password against
 * the stored user password and starts upPwd. upPwd shows the progress dialog and sends MD5 hashes
 * of both passwords through a SOAP "updatePwd" call on a background thread. On success it saves
 * the new hash in the shared User object and in the "loginFile" preferences, then closes the
 * activity.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.MD5;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

public class ResetPwdActivity extends Activity
		implements View.OnClickListener {
	private static String TAG = "ResetPwdActivity";

	private ActionBar actionBar;
	private ProgressDialog dg;

	private EditText oldPwdEt;
	private EditText newPwdEt;
	private EditText confirmPwdEt;

	/**
	 * Refilled from the EditTexts on every isPwdValid call, then read by resetpwd and by the
	 * background task in upPwd.
	 */
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;
	private MyApplication app;
	private User myUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		// initData must run before any click can reach resetpwd, because the password check and
		// upPwd both read myUser.
		initData();
		initCustomActionBar();
		initDg();
		initView();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// addBtn is the action-bar button relabelled with R.string.edit in initCustomActionBar,
		// and here it starts the password change.
		case R.id.addBtn:
			resetpwd();
			break;
		}
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so it stays up until onPostExecute dismisses it, whether the request
		// succeeds or fails.
		dg.setCancelable(false);
	}

	/**
	 * 初始化actionbar
	 */
	private void initCustomActionBar() {
		// Set up your ActionBar
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView()
				.findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.title_activity_resetpwd);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button addBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		addBtn.setText(getResources().getString(R.string.edit));
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
	}

	/**
	 * view初始化
	 */
	private void initView() {
		oldPwdEt = (EditText) findViewById(R.id.old_pwd);
		newPwdEt = (EditText) findViewById(R.id.new_pwd);
		confirmPwdEt = (EditText) findViewById(R.id.confirm_pwd);
	}

	/**
	 * 修改密码的流程
	 */
	public void resetpwd() {
		if (isPwdValid()) {
			String curPwd = myUser.getUserPwd();
			// Accepts the typed old password if it equals the stored value as plain text or as a
			// case-insensitive MD5 hex string. The stored value is an MD5 hash after a successful
			// change (see onPostExecute), so the second test is the one that matches from then on.
			if(curPwd.equals(oldPwd) || curPwd.equalsIgnoreCase(MD5.md5s(oldPwd))) {
				if (!newPwd.equals(confirmPwd)) {
					Toast.makeText(ResetPwdActivity.this, "新密码与确认密码不一致",
							Toast.LENGTH_SHORT).show();
				} else {
					upPwd();
				}
			} else {
				Toast.makeText(ResetPwdActivity.this, "原密码输入有误，请重新输入",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 修改密码校验
	 */
	public boolean isPwdValid() {
		boolean isValid = false;

		oldPwd = oldPwdEt.getText().toString();
		newPwd = newPwdEt.getText().toString();
		confirmPwd = confirmPwdEt.getText().toString();

		// Checks run in order and only the first failing one shows a message. Only the old
		// password is trimmed, so a new password of spaces passes the empty test. For example, new
		// password "abc12" (5 chars) stops at the length check.
		if ("".equals(oldPwd.trim())) {
			Toast.makeText(ResetPwdActivity.this, "原密码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(newPwd)) {
			Toast.makeText(ResetPwdActivity.this, "新密码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(confirmPwd)) {
			Toast.makeText(ResetPwdActivity.this, "确认密码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (newPwd.length() < 6) {
			Toast.makeText(this, "新密码太简单，长度不足6个符号",
					Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 获得soap数据并解析
	 */
	private void upPwd() {
		dg.setMessage("正在提交修改，请稍后...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;
			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				long myid = myUser.getUserMyId();
				// For user type 4 the id sent to the server is getfID() instead of getUserMyId().
				if(4 == myUser.getUserType()) {
					myid = myUser.getfID();
				}
				// 原密码也交给服务器校验
				result = soapUtils.getMapByMap("updatePwd", myid, myUser.getUserType(), MD5.md5s(newPwd), MD5.md5s(oldPwd));
				// onPostExecute decides success by reading the result field itself, not by this
				// return value.
				if (result != null) {
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();
				// Success needs a non-null map whose "success" entry formats to the exact string
				// "true". A null map or any other value shows the failure toast.
				if (result != null && "true".equals(FormatUtils.getSoapString(result.get("success")))) {
					Toast.makeText(ResetPwdActivity.this, "密码修改成功",
							Toast.LENGTH_SHORT).show();
					// Stores the hash rather than the plain text, so a later change passes the MD5
					// branch of the old-password check. The same value is persisted under
					// "userPwd".
					myUser.setUserPwd(MD5.md5s(newPwd));
					getSharedPreferences("loginFile", MODE_PRIVATE).edit().putString("userPwd", myUser.getUserPwd()).commit();
					finish();
				} else {
					Toast.makeText(ResetPwdActivity.this, "修改失败，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}
				
			}

		}.execute();

	}

}
