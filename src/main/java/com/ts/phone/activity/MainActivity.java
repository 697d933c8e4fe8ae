/*
 * Main screen after login, built as a bottom tab bar of six fragments. FRAGMENTS, ICONS and the
 * nav_menu titles are parallel arrays read by the same index, so an entry added to one needs
 * matching entries in the other two, and the string array needs at least as many items as
 * FRAGMENTS. After the tabs are built it starts the push service and, depending on a per-user
 * setting, the location service. Permission results reaching the activity are passed on to its
 * fragments.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.fragment.InfoFragment;
import com.ts.phone.fragment.MainFragment;
import com.ts.phone.fragment.MyselfFragment;
import com.ts.phone.fragment.NetworkResourceFragment;
import com.ts.phone.fragment.ResourceFragment;
import com.ts.phone.home.view.HomeFragment;
import com.ts.phone.model.User;
import com.ts.phone.service.LocationService;
import com.ts.phone.util.PushServiceUtil;

/**
 * 登录后的主界面:底部标签切换各个Fragment,Fragment以标签标题为tag(Fragment中通过getTag()读取标题)
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";
	/**
	 * This order is the tab order; index i pairs with ICONS[i] and titles[i].
	 */
	private static final Class<?>[] FRAGMENTS = { MainFragment.class, HomeFragment.class, InfoFragment.class,
			ResourceFragment.class, NetworkResourceFragment.class, MyselfFragment.class };
	/**
	 * The fourth and fifth tabs share the same resource icon.
	 */
	private static final int[] ICONS = { R.drawable.selector_bg_study, R.drawable.selector_bg_weike,
			R.drawable.selector_bg_interactive, R.drawable.selector_bg_resource, R.drawable.selector_bg_resource,
			R.drawable.selector_bg_myself };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = MyApplication.getInstance();
		app.addActivity(this);
		// Copies the current screen metrics into the application-wide instance so code outside an
		// activity can read them.
		MyApplication.getDisplayMetrics().setTo(getResources().getDisplayMetrics());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.top_center_bar);
		setContentView(R.layout.activity_main);

		String[] titles = getResources().getStringArray(R.array.nav_menu);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before any addTab; tab fragments are placed into realtabcontent.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < FRAGMENTS.length; i++) {
			View tab = getLayoutInflater().inflate(R.layout.tab_item_view, null);
			((ImageView) tab.findViewById(R.id.imageview)).setImageResource(ICONS[i]);
			((TextView) tab.findViewById(R.id.textview)).setText(titles[i]);
			// The title doubles as the tab tag, so the titles must be distinct.
			tabHost.addTab(tabHost.newTabSpec(titles[i]).setIndicator(tab), FRAGMENTS[i], null);
		}
		PushServiceUtil.start(this);
		// 位置信息设置开启时(学生未设置过时视为开启, 同SettingActivity)登录后即开始定位
		User user = app.getUserInfo();
		// The key joins type and id, for example type 2 and id 15 give "2,15_isLocation"; the
		// default is true only when the user type is 2.
		if (getSharedPreferences("mySetting", Context.MODE_PRIVATE).getBoolean(
				user.getUserType() + "," + user.getUserMyId() + "_isLocation", 2 == user.getUserType())) {
			startService(new Intent(this, LocationService.class));
		}
	}

	/** 权限申请结果交给当前显示的Fragment(首页与应用的扫一扫经ActivityCompat.requestPermissions申请相机权限) */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// getFragments can contain null slots, hence the null check; detached fragments are
		// skipped.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment != null && !fragment.isDetached()) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
