/*
 * Shows one notification from extra "map". Extra "notificationType" picks the layout: 1 fills and
 * shows the receivers and readers block, and any other value hides it. Both extras are read in
 * onCreate before initView, which depends on them.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;

import java.util.Map;

/***
 * 通知详情：收到的通知（notificationType 0）或发出的通知（1，显示接收人和已读人）
 *
 */
public class NotificationDetailActivity extends Activity {
	/**
	 * Only 1 has meaning in initView; a missing extra reads as 0, which hides the reader block.
	 */
	private int notificationType;
	/**
	 * Fields keyed by title, content, t_name, d_name, sendDate and, for sent items, receivers and
	 * readers.
	 */
	private Map<String, Object> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_detail);
		MyApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		notificationType = bundle.getInt("notificationType");
		map = ((SerializableMap) bundle.get("map")).getMap();
		initCustomActionBar();
		initView();
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getResources().getString(R.string.notification_detail));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		((TextView) findViewById(R.id.nt_title)).setText(FormatUtils.getSoapString(map.get("title")));
		((TextView) findViewById(R.id.notification_detail))
				.setText(Html.fromHtml(FormatUtils.getSoapString(map.get("content"))));
		((TextView) findViewById(R.id.nt_sender)).setText(FormatUtils.getSoapString(map.get("t_name")));
		((TextView) findViewById(R.id.nt_send_department)).setText(FormatUtils.getSoapString(map.get("d_name")));
		((TextView) findViewById(R.id.nt_senddate)).setText(FormatUtils.getSoapString(map.get("sendDate")));
		// Container for the receiver and reader rows. Its visibility is set on both branches, so
		// the layout's default never decides it.
		View readerLl = findViewById(R.id.notificaiton_reader_ll);
		if (notificationType == 1) {// 发出的通知：接收人与已读人
			((TextView) findViewById(R.id.nt_receiver)).setText(FormatUtils.getSoapString(map.get("receivers")));
			((TextView) findViewById(R.id.nt_reader)).setText(FormatUtils.getSoapString(map.get("readers")));
			readerLl.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden block takes no space.
			readerLl.setVisibility(View.GONE);
		}
	}
}
