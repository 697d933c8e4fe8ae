/*
 * Shows one announcement passed as a serialized map under extra "map", filling title, date,
 * publisher, department and content into fixed text views; the back button in the custom action
 * bar closes the screen.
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
 * 公告详情：标题、发布日期、发布人、部门、内容
 *
 */
public class NoticeDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail);
		MyApplication.getInstance().addActivity(this);
		// Keys read below are title, publishDate, publisher, department and content. Content is
		// parsed as HTML so markup from the server renders as styled text.
		Map<String, Object> map = ((SerializableMap) getIntent().getExtras().get("map")).getMap();
		initCustomActionBar();
		((TextView) findViewById(R.id.nt_title)).setText(FormatUtils.getSoapString(map.get("title")));
		((TextView) findViewById(R.id.nt_publish_date)).setText(FormatUtils.getSoapString(map.get("publishDate")));
		((TextView) findViewById(R.id.nt_publish_person)).setText(FormatUtils.getSoapString(map.get("publisher")));
		((TextView) findViewById(R.id.nt_publish_department)).setText(FormatUtils.getSoapString(map.get("department")));
		((TextView) findViewById(R.id.notice_detail))
				.setText(Html.fromHtml(FormatUtils.getSoapString(map.get("content"))));
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		// The title here is a literal string, not a string resource.
		titleTv.setText("公告");
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
