/*
 * Shows one email passed in as a serialized map under extra "map" and, for an unread received
 * email, marks it read on the server. onCreate unpacks the map into a field that initView and the
 * read check both use, so the map must be set before them. The read call goes through readEmail,
 * which runs a SOAP request off the main thread and only logs afterwards. The response of that
 * request is never examined.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

/***
 * 邮件详情：发件人、收件人、时间、主题、内容
 *
 */
public class EmailDetail extends Activity {
	private static final String TAG = "EmailDetail";
	/**
	 * Row of email fields keyed by server column names such as em_ID, em_Topic, em_Content and
	 * em_ReceiveStatus; shared by initView and the read check in onCreate.
	 */
	private Map<String, Object> map;
	private User myUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_detail);
		MyApplication app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		map = ((SerializableMap) getIntent().getExtras().get("map")).getMap();
		initCustomActionBar();
		initView();
		// 从推送打开的未读邮件，标记为已读（列表打开时已由列表标记）
		if (FormatUtils.getSoapInt(map.get("emailType")) == 0
				&& FormatUtils.getSoapInt(map.get("em_ReceiveStatus")) == 0) {
			// The status is set in the local map before the request is sent, so the map shows the
			// email as read whether or not the server call succeeds.
			map.put("em_ReceiveStatus", 1);
			readEmail(FormatUtils.getSoapInt(map.get("em_ID")));
		}
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getResources().getString(R.string.email_detail));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sender and receiver lines are the label string followed directly by the name. Content is
	 * parsed as HTML so markup from the server renders as styled text rather than as tags.
	 */
	private void initView() {
		((TextView) findViewById(R.id.topic)).setText(FormatUtils.getSoapString(map.get("em_Topic")));
		((TextView) findViewById(R.id.sender_name)).setText(getResources().getString(R.string.sender_lable)
				+ FormatUtils.getSoapString(map.get("em_SenderName")));
		((TextView) findViewById(R.id.receiver_name)).setText(getResources().getString(R.string.receiver_lable)
				+ FormatUtils.getSoapString(map.get("em_ReceiverName")));
		((TextView) findViewById(R.id.send_time)).setText(FormatUtils.getSoapString(map.get("em_SendTime")));
		((TextView) findViewById(R.id.email_detail))
				.setText(Html.fromHtml(FormatUtils.getSoapString(map.get("em_Content"))));
	}

	/**
	 * Sends "readEmail" with the email id, then the user's type and id, on a background thread;
	 * em_ID is final so the anonymous task can capture it.
	 */
	private void readEmail(final int em_ID) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				soapUtils.getMapByMap("readEmail", em_ID, myUser.getUserType(), myUser.getUserMyId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the request returns; nothing is done with the
				// response.
				Log.d(TAG, "邮件已读:" + em_ID);
			}
		}.execute();
	}
}
