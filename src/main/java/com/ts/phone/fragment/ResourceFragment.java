/*
 * Switches between a TeachingResourceFragment and a WeikeListFragment inside R.id.resource_frame,
 * using two tab buttons in a custom action bar. onCreateView sets up the bar and takes the
 * activity's support FragmentManager, onActivityCreated shows teaching resources by default, and
 * onClick highlights the tapped tab and replaces the frame's child. onDestroyView puts the shared
 * top_center_bar back.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.ts.phone.R;

public class ResourceFragment extends Fragment implements OnClickListener {
	private static final String TAG = "ResourceFragment";

	private ActionBar actionBar;
	private Button teachintResourceBtn, weikeBtn;
	/**
	 * Chooses which tab initCustomActionBar highlights; within this class it is set only in
	 * onCreate, to TEACHING_RESOURCE.
	 */
	private ResourceModule curModule;
	private FragmentManager fm;

	private enum ResourceModule {
		TEACHING_RESOURCE,
		WEIKE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		curModule = ResourceModule.TEACHING_RESOURCE;
	}

	public void onDestroyView() {
		super.onDestroyView();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_bar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initCustomActionBar();

		View view = inflater.inflate(R.layout.fragment_resource, null);
		// Uses the activity's fragment manager, so the replace transactions target resource_frame
		// in this fragment's layout once that layout is attached.
		fm = getActivity().getSupportFragmentManager();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 默认显示教学资源
		fm.beginTransaction().replace(R.id.resource_frame, new TeachingResourceFragment()).commit();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// 返回事件
			getActivity().onBackPressed();
			break;
		// Each tab tap commits a replace with a new fragment instance, even when that tab is
		// already showing.
		case R.id.teaching_resource_btn:
			// 教学资源事件
			teachintResourceBtn.setBackgroundResource(R.drawable.select_yes_latest);
			weikeBtn.setBackgroundResource(R.drawable.select_no_hottest);
			fm.beginTransaction().replace(R.id.resource_frame, new TeachingResourceFragment()).commit();
			break;
		case R.id.weike_btn:
			// 微课事件
			teachintResourceBtn.setBackgroundResource(R.drawable.select_no_latest);
			weikeBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			fm.beginTransaction().replace(R.id.resource_frame, new WeikeListFragment()).commit();
			break;
		}
	}

	/**
	 * 自定义标题栏
	 */
	private void initCustomActionBar() {
		// 自定义actionbar样式
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// 加载actionbar布局文件
		actionBar.setCustomView(R.layout.fragment_resourcelist_bar);
		// 隐藏返回按钮
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		// The back button is hidden in this bar.
		backBtn.setVisibility(View.GONE);
		// 教学资源
		teachintResourceBtn = (Button) actionBar.getCustomView().findViewById(R.id.teaching_resource_btn);
		weikeBtn = (Button) actionBar.getCustomView().findViewById(R.id.weike_btn);
		if (curModule == ResourceModule.TEACHING_RESOURCE) {
			teachintResourceBtn.setBackgroundResource(R.drawable.select_yes_latest);
			weikeBtn.setBackgroundResource(R.drawable.select_no_hottest);
		} else {
			teachintResourceBtn.setBackgroundResource(R.drawable.select_no_latest);
			weikeBtn.setBackgroundResource(R.drawable.select_yes_hottest);
		}
		// Both tab buttons share onClick, which tells them apart by view id.
		teachintResourceBtn.setOnClickListener(this);
		weikeBtn.setOnClickListener(this);
	}

}
