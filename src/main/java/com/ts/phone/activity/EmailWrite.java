/*
 * Composes and sends an email. Receivers are picked one at a time in SearchUserActivity and come
 * back through onActivityResult, which appends them to two parallel strings: receivers holds ids
 * for the server and receiverNames holds names for display. The send button requires at least one
 * receiver and a non-blank topic, then sendEmail calls "sendEmail" in the background. On a "true"
 * success value it returns RESULT_SEND_EMAIL to the caller and closes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

/***
 * 写邮件：选择收件人（SearchUserActivity），填写主题和内容，发送
 *
 */
public class EmailWrite extends Activity implements View.OnClickListener {
	private static final int REQUEST_RECEIVER = 1;
	/**
	 * Public so the screen that opened this one can recognise a completed send in its own
	 * onActivityResult.
	 */
	public static final int RESULT_SEND_EMAIL = 2;
	private User myUser;
	private TextView receiverTv;
	private EditText topicEt, contentEt;
	/**
	 * Entries are concatenated, each ending in a semicolon; for example userType 1 with myId 1001,
	 * then userType 2 with myId 7, give "1,1001;2,7;".
	 */
	private String receivers = ""; // 收件人 "userType,myId;"
	/**
	 * Kept in step with receivers: each accepted entry appends the user's name and ";".
	 */
	private String receiverNames = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_write);
		MyApplication app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		initCustomActionBar();
		receiverTv = (TextView) findViewById(R.id.receiverDescripe);
		topicEt = (EditText) findViewById(R.id.theme);
		contentEt = (EditText) findViewById(R.id.content);
		findViewById(R.id.receiver).setOnClickListener(this);
		findViewById(R.id.clear_emailreceiver).setOnClickListener(this);
		findViewById(R.id.send_email).setOnClickListener(this);
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getResources().getString(R.string.write_email));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		// The back button shares this activity's onClick and is handled by the R.id.back case.
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.receiver:// 添加收件人
			Intent intent = new Intent();
			intent.setClass(this, SearchUserActivity.class);
			startActivityForResult(intent, REQUEST_RECEIVER);
			break;
		case R.id.clear_emailreceiver:
			// Both strings are emptied together so the ids sent and the names shown stay matched.
			receivers = "";
			receiverNames = "";
			receiverTv.setText(receiverNames);
			break;
		case R.id.send_email:
			if (receivers.equals("")) {
				Toast.makeText(this, "请添加收件人！", Toast.LENGTH_SHORT).show();
			} else if (topicEt.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入邮件主题！", Toast.LENGTH_SHORT).show();
			} else {
				sendEmail(topicEt.getText().toString(), contentEt.getText().toString());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the receiver picker that carry its GO_PREVIOUS_ACTIVITY code and a
		// data intent are taken; a cancelled pick leaves both strings unchanged.
		if (requestCode == REQUEST_RECEIVER && resultCode == SearchUserActivity.GO_PREVIOUS_ACTIVITY && data != null) {
			Bundle bundle = data.getExtras();
			String receiver = bundle.getInt("userType") + "," + bundle.getLong("myId") + ";";
			// Skips a receiver whose entry already appears in the string, so picking the same user
			// twice adds them once.
			if (!receivers.contains(receiver)) {
				receivers += receiver;
				receiverNames += bundle.getString("userName") + ";";
				receiverTv.setText(receiverNames);
			}
		}
	}

	private void sendEmail(final String topic, final String content) {
		new AsyncTask<Void, Void, Void>() {
			// Filled on the background thread and read in onPostExecute on the main thread.
			Map<String, Object> result;

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				result = soapUtils.getMapByMap("sendEmail", myUser.getUserMyId(), myUser.getUserType(), receivers,
						topic, content);
				return null;
			}

			@Override
			protected void onPostExecute(Void r) {
				// Compares the string form of "success" with "true"; any other value shows the
				// failure toast and keeps the form open for another try.
				if ("true".equals(FormatUtils.getSoapString(result.get("success")))) {
					setResult(RESULT_SEND_EMAIL, new Intent());
					finish();
				} else {
					Toast.makeText(EmailWrite.this, "发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
