/*
 * Shows one fragment, picked by the "fragment_name" extra of the launching intent, under a custom
 * action bar with an empty title and a back button that finishes the activity. onCreate registers
 * the activity with the application and asks the shared FragmentControlCenter for the matching
 * FragmentModel. It then hands that model to switchContent, which puts its fragment into the
 * content frame and clears the control center's static map of fragment models. The hardware back
 * key also just finishes the activity.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.fragment.FragmentControlCenter;
import com.ts.phone.fragment.FragmentModel;
import com.ts.phone.util.SerializableMap;

import java.util.List;
import java.util.Map;

public class ListViewActivity extends FragmentActivity {

	private static final String TAG = "ListViewActivity";
	private Fragment mContent;
	private ActionBar actionBar;
	private MyApplication app;
	String fragment_name = "";

	private FragmentControlCenter mControlCenter;

	FragmentModel fragmentModel;

	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = MyApplication.getInstance();
		app.addActivity(this);
		setContentView(R.layout.activity_listview);
		initCustomActionBar();

		mControlCenter = FragmentControlCenter.getInstance(this);

		Bundle mBundle = this.getIntent().getExtras();
		// The launching intent must carry extras with "fragment_name". It is compared
		// case-sensitively with the six names below, and fragmentModel is only assigned for one of
		// them.
		fragment_name = mBundle.getString("fragment_name");
		Log.d(TAG, "fragment_name:" + fragment_name);

		if ("NOTIFICATION".equals(fragment_name)) {
			fragmentModel = mControlCenter.getNotificationFragment();

		} else if ("EMAIL".equals(fragment_name)) {
			fragmentModel = mControlCenter.getEmailFragment();

		} else if ("NOTICE".equals(fragment_name)) {
			// Only "NOTICE" needs a second extra, "map", holding a SerializableMap whose list of
			// row maps is passed to the notice fragment.
			SerializableMap serializableMap = (SerializableMap) mBundle
					.get("map");
			List<Map<String, Object>> listMap = serializableMap.getListMap();
			fragmentModel = mControlCenter.getNoticeFragment(listMap);

		} else if ("MONITOR".equals(fragment_name)) {
			fragmentModel = mControlCenter.getMonitorFragment();

		} else if ("QUESTION".equals(fragment_name)) {
			fragmentModel = mControlCenter.getQuestionFragment();

		} else if ("WEIKE".equals(fragment_name)) {
			fragmentModel = mControlCenter.getWeikeFragment();

		}
		switchContent(fragmentModel);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean v = false;
		// Back finishes the activity and reports the key as handled; every other key goes to the
		// superclass, whose result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			v = true;
		} else {
			v = super.onKeyDown(keyCode, event);
		}
		return v;
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = "";
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void switchContent(FragmentModel fragment) {
		// Keeps the shown fragment in mContent, taken from the model's mFragment field.
		mContent = fragment.mFragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();
		// Clears the control center's shared static map after the replace has been queued. commit
		// only schedules the transaction, which already holds the fragment reference.
		FragmentControlCenter.mFragmentModelMaps.clear();
	}

}
