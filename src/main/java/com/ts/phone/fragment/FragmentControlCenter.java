/*
 * Builds the app's screen fragments, each wrapped in a FragmentModel with a display title, and
 * caches them by name in a static map. A single instance is created on first getInstance; each of
 * its getters looks up its key and asks FragmentBuilder to create the fragment only when no entry
 * exists, so later calls return the same fragment object. A static helper opens ListViewActivity
 * with a map and a list packed into one SerializableMap extra.
 */
package com.ts.phone.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.util.SerializableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentControlCenter {

	/**
	 * Static, so the cache is shared by every caller and outlives any one instance; the getters
	 * use string keys equal to the FragmentBuilder constants.
	 */
	public static Map<String, FragmentModel> mFragmentModelMaps = new HashMap<String, FragmentModel>();
	private static FragmentControlCenter instance;
	private Context mContext;

	/**
	 * Factories that create a new fragment on every call and cache nothing; caching happens in the
	 * outer getters.
	 */
	public static class FragmentBuilder {

		public static final String NOTIFICATION = "NOTIFICATION";
		public static final String EMAIL = "EMAIL";
		public static final String NOTICE = "NOTICE";
		public static final String MONITOR = "MONITOR";
		public static final String QUESTION = "QUESTION";
		public static final String WEIKE = "WEIKE";

		public static FragmentModel getNotificationFragment() {
			NotificationListFragment fragment = new NotificationListFragment();
			
			FragmentModel fragmentModel = new FragmentModel("通知", fragment);
			return fragmentModel;
		}

		public static FragmentModel getEmailFragment() {

			EmailListFragment fragment = new EmailListFragment(); 
			FragmentModel fragmentModel = new FragmentModel("邮件", fragment);
			return fragmentModel;
		}
		
		public static FragmentModel getNoticeFragment(List<Map<String, Object>> noticeTypeList) {

			// The list is passed to the fragment only here, at creation.
			NoticeFragment fragment = NoticeFragment.newInstance(noticeTypeList); 
			FragmentModel fragmentModel = new FragmentModel("资讯", fragment);
			return fragmentModel;
		}

		public static FragmentModel getMonitorFragment() {

			MonitorFragment fragment = new MonitorFragment(); 
			FragmentModel fragmentModel = new FragmentModel("监控", fragment);
			return fragmentModel;
		}

		public static FragmentModel getQuestionFragment() {

			QuestionListFragment fragment = new QuestionListFragment(); 
			FragmentModel fragmentModel = new FragmentModel("问答", fragment);
			return fragmentModel;
		}

		public static FragmentModel getWeikeFragment() {

			WeikeListFragment fragment = new WeikeListFragment(); 
			FragmentModel fragmentModel = new FragmentModel("微课", fragment);
			return fragmentModel;
		}
	}

	private FragmentControlCenter(Context context) {
		mContext = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static synchronized FragmentControlCenter getInstance(Context context) {

		if (instance == null) {
			instance = new FragmentControlCenter(context);
		}

		return instance;
	}

	public FragmentModel getNotificationFragment() {
		FragmentModel fragmentModel = mFragmentModelMaps.get("NOTIFICATION");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getNotificationFragment();
			mFragmentModelMaps.put("NOTIFICATION", fragmentModel);
		}

		return fragmentModel;
	}

	public FragmentModel getEmailFragment() {
		FragmentModel fragmentModel = mFragmentModelMaps.get("EMAIL");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getEmailFragment();
			mFragmentModelMaps.put("EMAIL", fragmentModel);
		}

		return fragmentModel;
	}
	
	/**
	 * noticeTypeList is used only when no NOTICE entry exists yet; after that the cached fragment
	 * is returned and a new list has no effect.
	 */
	public FragmentModel getNoticeFragment(List<Map<String, Object>> noticeTypeList) {
		FragmentModel fragmentModel = mFragmentModelMaps.get("NOTICE");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getNoticeFragment(noticeTypeList);
			mFragmentModelMaps.put("NOTICE", fragmentModel);
		}

		return fragmentModel;
	}

	public FragmentModel getMonitorFragment() {
		FragmentModel fragmentModel = mFragmentModelMaps.get("MONITOR");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getMonitorFragment();
			mFragmentModelMaps.put("MONITOR", fragmentModel);
		}

		return fragmentModel;
	}

	public FragmentModel getQuestionFragment() {
		FragmentModel fragmentModel = mFragmentModelMaps.get("QUESTION");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getQuestionFragment();
			mFragmentModelMaps.put("QUESTION", fragmentModel);
		}

		return fragmentModel;
	}

	public FragmentModel getWeikeFragment() {
		FragmentModel fragmentModel = mFragmentModelMaps.get("WEIKE");

		if (fragmentModel == null) {
			fragmentModel = FragmentBuilder.getWeikeFragment();
			mFragmentModelMaps.put("WEIKE", fragmentModel);
		}

		return fragmentModel;
	}

	/**
	 * Returns null for a name that was never cached.
	 */
	public FragmentModel getFragmentModel(String mName) {
		return mFragmentModelMaps.get(mName);
	}

	/**
	 * Replaces any model already stored under the same name, including one made by the getters
	 * above.
	 */
	public void addFragmentModel(String mName, FragmentModel model) {
		mFragmentModelMaps.put(mName, model);
	}
	
	/**
	 * The map and list travel together in one serializable object under "map", with the fragment
	 * name as a separate string extra.
	 */
	public static void goListViewActivity(Context context, String fragment_name, Map<String, Object> map, List<Map<String, Object>> listMap) {
		
		Intent intent = new Intent();
		SerializableMap myMap=new SerializableMap();
		myMap.setMap(map);
		myMap.setListMap(listMap);
		Bundle bundle = new Bundle(); 
        bundle.putSerializable("map", myMap);
        bundle.putString("fragment_name", fragment_name);
        intent.putExtras(bundle);
		intent.setClass(context, ListViewActivity.class);
		context.startActivity(intent);
	}
}
