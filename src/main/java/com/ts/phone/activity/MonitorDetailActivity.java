/*
 * Plays a camera video stream and steps to the previous or next camera of the same kind. The
 * opening camera comes from the intent extras, while stepping reads rows from a static list in
 * MonitorFragment chosen by monitorType, so that list must still hold the rows the position refers
 * to. Each switch goes through play, which stops the current stream before starting the new
 * address.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.fragment.MonitorFragment;
import com.ts.phone.util.FormatUtils;

import java.util.List;
import java.util.Map;

/***
 * 监控实时视频：播放摄像头的视频流，上一个/下一个切换同类型的摄像头
 *
 */
public class MonitorDetailActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MonitorDetailActivity";
	private VideoView videoView;
	private TextView nameTv;
	/**
	 * position indexes the chosen static camera list; definition is only logged here.
	 */
	private int monitorType, position, definition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_detail);
		MyApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		monitorType = bundle.getInt("monitorType");
		position = bundle.getInt("position");
		definition = bundle.getInt("definition");
		Log.d(TAG, "ip:" + bundle.getString("ip") + ", port:" + bundle.getString("port") + ", channel:"
				+ bundle.getString("channel") + ", definition:" + definition);
		initCustomActionBar();
		nameTv = (TextView) findViewById(R.id.name);
		videoView = (VideoView) findViewById(R.id.Sur_Player);
		findViewById(R.id.fastback).setOnClickListener(this);
		findViewById(R.id.fastplay).setOnClickListener(this);
		play(bundle.getString("name"), bundle.getString("url"));
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getResources().getString(R.string.monitor_label));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(this);
	}

	private void play(String name, String url) {
		nameTv.setText(name);
		// Stopping first ends the previous stream before the view is pointed at a new address.
		videoView.stopPlayback();
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

	@Override
	public void onClick(View v) {
		// Any type other than CLASSROOM_MONITOR uses aroundList.
		List<Map<String, Object>> list = monitorType == MonitorFragment.CLASSROOM_MONITOR
				? MonitorFragment.classRoomList : MonitorFragment.aroundList;
		switch (v.getId()) {
		case R.id.back:
			finish();
			// Returns so the back button does not fall through to reloading a camera.
			return;
		case R.id.fastback:// 上一个
			// At the first camera the index stays 0 and the same stream is restarted.
			if (position > 0) {
				position--;
			}
			break;
		case R.id.fastplay:// 下一个
			// Stops at size minus one; for example with 4 cameras, position 3 stays 3.
			if (position < list.size() - 1) {
				position++;
			}
			break;
		}
		// Rows supply vm_name and video_url, which replace the name and url that came from the
		// extras.
		Map<String, Object> map = list.get(position);
		play(FormatUtils.getSoapString(map.get("vm_name")), FormatUtils.getSoapString(map.get("video_url")));
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped before the activity is torn down.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
