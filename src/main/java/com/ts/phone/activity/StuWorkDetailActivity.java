/*
 * Shows the details of one assignment from a row map passed in by the list screen, and lets the
 * student open the HandWork screen to submit an answer. initData copies the map into fields,
 * initCustomActionBar uses ha_id to decide whether the submit button is visible, and initView
 * fills the text views, the HTML content and the attachment image grid. When ha_id is non-zero the
 * stored answer pictures from ha_pic are shown. Otherwise the answer section stays hidden until
 * HandWork returns and onActivityResult builds it from the returned paths.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.GridImageAdapter;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.Util;
import com.ts.phone.view.BadgeView;
import com.ts.phone.view.MyGridView;

import java.util.Map;

public class StuWorkDetailActivity extends Activity implements
		View.OnClickListener {

	private ActionBar actionBar;

	private TextView wTitleTv;
	private WebView contentWv;
	private TextView wKeyTv;
	private TextView wSubjectTv;
	private TextView wTimeTv;
	private TextView wEndTimeTv;
	private TextView wStatusTv;
	private TextView stuAnswerTv;
	private MyGridView workImageGv;
	private MyGridView answerImageGv;

	private Button handWorkBtn;

	private MyApplication app;
	/**
	 * The display strings below are stored with their resource labels already prepended, so
	 * w_endTime must have its label stripped again before goHandWorkActivity can check it as a
	 * time.
	 */
	private String w_title;
	private String w_key;
	private String w_subject;
	private String w_time;
	private String w_endTime;
	private String w_content;
	private String w_status;
	private String w_attach;
	private String ha_pic;
	/**
	 * Zero selects the unanswered path: the submit button is shown and the answer views are
	 * hidden.
	 */
	private int ha_id;
	private int g_id;
	private int w_id;
	
	private BadgeView badge;

	private static final String TAG = "StuWorkDetailActivity";

	/**
	 * Both codes are 2, and onActivityResult matches only on the result code, not on the request
	 * code.
	 */
	public static final int REQUEST_ADD_ANSWER = 2;
	public static final int RESULT_ADD_ANSWER = 2;
	
	/**
	 * set layout
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stuwork_detail);
		// initData must run before the other two, since initCustomActionBar reads ha_id and
		// initView reads every field it displays.
		initData();
		initCustomActionBar();
		initView();
	}

	/**
	 * the method which is onClick events,you should registered
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			goHandWorkActivity();
			break;
		}
	}
	
	/**
	 * the method which is init data,you should call at before initView method
	 */
	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);

		Bundle bundle = getIntent().getExtras();
		// Requires a SerializableMap under the "map" extra, as StuWorkListActivity sends it; a
		// missing bundle or extra ends in a NullPointerException here.
		SerializableMap sMap = (SerializableMap) bundle.get("map");
		Map<String, Object> map = sMap.getMap();

		w_id = FormatUtils.getSoapInt(map.get("w_id"));
		g_id = FormatUtils.getSoapInt(map.get("g_id"));
		w_title = FormatUtils.getSoapString(map.get("w_name"));
		w_key = getResources().getString(R.string.hw_key)
				+ FormatUtils.getSoapString(map.get("w_key"));
		// The list screen puts w_typeName into the row map before starting this activity, so this
		// line reads as course name followed by the assignment type.
		w_subject = FormatUtils.getSoapString(map.get("sj_name"))
				+ FormatUtils.getSoapString(map.get("w_typeName"));
		w_time = getResources().getString(R.string.w_time)
				+ FormatUtils.getSoapString(map.get("w_time"));
		w_endTime = getResources().getString(R.string.w_endtime)
				+ FormatUtils.getSoapString(map.get("endTime"));
		w_content = FormatUtils.getSoapString(map.get("w_content"));
		w_status = FormatUtils.getSoapString(map.get("answerInfo"))
				.replace("作业情况：", "");// 加此句是因后台返回带有此字符
		ha_id = FormatUtils.getSoapInt(map.get("ha_id"));
		w_attach = FormatUtils.getSoapString(map.get("w_attach"));
		ha_pic = FormatUtils.getSoapString(map.get("ha_pic"));
	}

	/**
	 * the method which is init custom actionbar
	 */
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources()
				.getString(R.string.title_activity_stuwork_detail);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		handWorkBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		handWorkBtn.setText(getResources().getString(R.string.hand_work));
		handWorkBtn.setVisibility(View.GONE);
		// The button is visible only while ha_id is 0, and onActivityResult hides it again after a
		// successful submission.
		if (ha_id == 0) {
			handWorkBtn.setVisibility(View.VISIBLE);
		} else {
			handWorkBtn.setVisibility(View.GONE);
		}
		backBtn.setOnClickListener(this);
		handWorkBtn.setOnClickListener(this);
	}

	/**
	 * the method which is init view(including set data)
	 */
	private void initView() {
		wTitleTv = (TextView) findViewById(R.id.w_title);
		contentWv = (WebView) findViewById(R.id.w_content);
		wKeyTv = (TextView) findViewById(R.id.w_key);
		wSubjectTv = (TextView) findViewById(R.id.w_subject);
		wTimeTv = (TextView) findViewById(R.id.w_time);
		wEndTimeTv = (TextView) findViewById(R.id.w_endtime);
		wStatusTv = (TextView) findViewById(R.id.w_status);
		badge = new BadgeView(this, wStatusTv);
		stuAnswerTv = (TextView) findViewById(R.id.stu_answer_desc);
		
		
		contentWv.loadData(w_content, "text/html;charset=UTF-8", null);
		wTitleTv.setText(w_title);
		wKeyTv.setText(w_key);
		wSubjectTv.setText(w_subject);
		wTimeTv.setText(w_time);
		wEndTimeTv.setText(w_endTime);
		
		badge.setText(w_status);
		badge.show();
		
		workImageGv = (MyGridView) findViewById(R.id.w_image);
		answerImageGv = (MyGridView) findViewById(R.id.stu_answer_image);
		// The empty check is needed because "".split(";") returns one empty element, which would
		// otherwise become a single image pointing at the bare base URL.
		String[] photos = "".equals(w_attach) ? new String[0] : w_attach.split(";");
		for (int i = 0; i < photos.length; i++) {
			// Stored names are relative: for w_attach "a.jpg;b.jpg" the grid gets two entries,
			// WEBPLAT_URL + "a.jpg" and WEBPLAT_URL + "b.jpg".
			photos[i] = ConstantData.WEBPLAT_URL + photos[i];
		}
		GridImageAdapter adapter = new GridImageAdapter(this, photos,
				R.layout.image_item);
		workImageGv.setAdapter(adapter);
		workImageGv.setOnItemClickListener(new GridItemOnClick(photos));
		
		if(ha_id != 0){
			showStuAnswers(ha_pic);
		}else{
			stuAnswerTv.setVisibility(View.GONE);
			answerImageGv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 点击GridView中图片对应事件响应
	 */
	private class GridItemOnClick implements AdapterView.OnItemClickListener {

		private String[] images;

		public GridItemOnClick(String[] images) {
			this.images = images;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Passes the whole image array and the tapped index to ImagePagerActivity under the
			// "images" and "position" keys, so the pager can open at the clicked picture.
			Intent intent = new Intent();
			intent.setClass(StuWorkDetailActivity.this,
					ImagePagerActivity.class);
			Bundle b = new Bundle();
			b.putStringArray("images", images);
			b.putInt("position", position);
			intent.putExtras(b);
			StuWorkDetailActivity.this.startActivity(intent);

		}

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_ADD_ANSWER) {
			// The returned "paths" string is split and prefixed in showStuAnswers exactly as
			// ha_pic is.
			String paths = data.getStringExtra("paths");
			Log.d(TAG, "answer paths:" + paths);
			showStuAnswers(paths);
			// After a submission the button is hidden and the badge switches to a fixed submitted
			// label without reloading the assignment.
			handWorkBtn.setVisibility(View.GONE);
			badge.setText("已上交");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the answer label and grid, then rebuilds the grid from a semicolon-separated list of
	 * relative picture paths using the same empty-string guard and URL prefix as the attachment
	 * grid. It is called with ha_pic from initView or with the returned paths from
	 * onActivityResult.
	 */
	private void showStuAnswers(String paths){
		stuAnswerTv.setVisibility(View.VISIBLE);
		answerImageGv.setVisibility(View.VISIBLE);
		String[] pics = "".equals(paths) ? new String[0] : paths.split(";");
		for (int i = 0; i < pics.length; i++) {
			pics[i] = ConstantData.WEBPLAT_URL + pics[i];
		}
		GridImageAdapter answerAdapter = new GridImageAdapter(this, pics,
				R.layout.image_item);
		answerImageGv.setAdapter(answerAdapter);
		answerImageGv.setOnItemClickListener(new GridItemOnClick(pics));
	}
	
	private void goHandWorkActivity(){
	
		// w_endTime was built as label + endTime in initData, so removing the label recovers the
		// raw end time that Util.isTimeOut checks.
		String endTime = w_endTime.replace(getResources().getString(R.string.w_endtime), "");
		boolean isTimeOut=Util.isTimeOut(endTime);
		if(isTimeOut){
			Util.t(this, "作业已过截止日期，不能提交!");
		}else{
			// Reached only before the deadline: HandWork receives w_id and g_id, and its result
			// comes back through onActivityResult.
			Intent intent = new Intent(this,HandWork.class);
			Bundle bundle = new Bundle();
			bundle.putInt("w_id", w_id);
			bundle.putInt("g_id", g_id);
			intent.putExtras(bundle);
			
			startActivityForResult(intent, REQUEST_ADD_ANSWER);
		}
	}
}
