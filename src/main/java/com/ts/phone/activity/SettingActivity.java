/*
 * Builds the settings screen as three lists (common, account, about), each a SettingAdapter fed
 * with row maps and backed by the per-user "mySetting" preferences. onCreate runs initData first,
 * so the user and preferences exist before initView hands them to the adapters. Taps are routed by
 * row position: the ringtone row opens the system picker, whose result comes back through
 * onActivityResult under the ButtonNotification request code. Other rows open other screens, run a
 * background version check, or confirm logout. Preference keys are built as userType + "," +
 * userMyId + suffix, so each account keeps its own values.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.SettingAdapter;
import com.ts.phone.model.User;
import com.ts.phone.service.UpdateService;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统设置：常用设置、账户设置、关于我们
 */
public class SettingActivity extends Activity {
	private static final String TAG = "SettingActivity";
	private ListView usualListView, aboutListView, accountListView;
	private ActionBar actionBar;
	private MyApplication app;
	private User myUser;
	private SharedPreferences mySettingSp;
	/**
	 * Request code that setMyRing passes to startActivityForResult and onActivityResult matches to
	 * recognise the ringtone picker's reply.
	 */
	public static final int ButtonNotification = 0;
	/**
	 * Latest ringtone URI as a string, mirroring the stored "_noticeMusic" value; an empty string
	 * means silent or not set.
	 */
	private String noticeMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// initData must come first because the list adapters built in initView read mySettingSp
		// and myUser.
		initData();
		initView();

	}

	private void initData() {
		app = MyApplication.getInstance();
		// Registering with the application lets app.exit() later close this activity along with
		// the others.
		app.addActivity(this);
		initCustomActionBar();

		myUser = app.getUserInfo();
		// The same preferences object is passed to every adapter, so values written here and in
		// onActivityResult are visible to them.
		mySettingSp = getSharedPreferences("mySetting", Context.MODE_PRIVATE);
		// For user type 2 the location flag is forced on each time this screen opens; for type 2
		// and id 15 the key is "2,15_isLocation".
		if (2 == myUser.getUserType()) {
			mySettingSp.edit().putBoolean(myUser.getUserType() + "," + myUser.getUserMyId() + "_isLocation", true)
					.commit();
		}
	}

	private void initView() {
		initUsualListView();
		initAccountListView();
		initAboutListView();
	}

	/**
	 * 初始化常用设置列表
	 */
	private void initUsualListView() {
		usualListView = (ListView) findViewById(R.id.setting_listview_usual);
		// The adapter gets the preferences and user so it can draw each row by its "styleType",
		// such as the slide switch in row 1.
		SettingAdapter adapter = new SettingAdapter(this, getUsualSettingData(), mySettingSp, myUser);
		usualListView.setAdapter(adapter);
		// UsualItemClickListener reacts only to position 0, so row order in getUsualSettingData
		// must stay in step with it.
		usualListView.setOnItemClickListener(new UsualItemClickListener());// 设置点击监听事件
	}

	/**
	 * 初始化关于我们列表
	 */
	private void initAboutListView() {
		aboutListView = (ListView) findViewById(R.id.setting_listview_about);
		SettingAdapter adapter = new SettingAdapter(this, getAboutSettingData(), mySettingSp, myUser);
		aboutListView.setAdapter(adapter);
		aboutListView.setOnItemClickListener(new AboutItemClickListener());
	}

	/**
	 * 初始化账户设置列表
	 */
	private void initAccountListView() {
		accountListView = (ListView) findViewById(R.id.setting_listview_account);
		SettingAdapter adapter = new SettingAdapter(this, getAccountSettingData(), mySettingSp, myUser);
		accountListView.setAdapter(adapter);
		accountListView.setOnItemClickListener(new AccountItemClickListener());
	}

	/**
	 * 常用设置数据
	 * 
	 * @return usualListData
	 */
	private List<Map<String, Object>> getUsualSettingData() {
		// Each row is a map with a "name" label and a "styleType" that tells SettingAdapter which
		// row layout to use.
		List<Map<String, Object>> usualListData = new ArrayList<Map<String, Object>>();
		// 铃声设置
		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", "铃声设置");
		map_1.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		usualListData.add(map_1);
		// 位置信息设置
		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", "位置信息设置");
		map_2.put("styleType", SettingAdapter.TYPE_NAME_SLIDESWITCH);
		usualListData.add(map_2);
		return usualListData;
	}

	/**
	 * 关于我们数据
	 * 
	 * @return aboutListData
	 */
	private List<Map<String, Object>> getAboutSettingData() {
		// AboutItemClickListener switches on positions 0 to 3, so adding or reordering rows here
		// also requires changing that switch.
		List<Map<String, Object>> aboutListData = new ArrayList<Map<String, Object>>();
		// 手机APP二维码
		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", "手机APP二维码");
		map_1.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		aboutListData.add(map_1);
		// 意见反馈
		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", "意见与反馈");
		map_2.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		aboutListData.add(map_2);
		// 检查更新
		Map<String, Object> map_3 = new HashMap<String, Object>();
		map_3.put("name", "检查更新");
		map_3.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		aboutListData.add(map_3);
		// 退出
		Map<String, Object> map_4 = new HashMap<String, Object>();
		map_4.put("name", "退出");
		map_4.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		aboutListData.add(map_4);
		return aboutListData;
	}

	/**
	 * 账户设置数据
	 * 
	 * @return userAccountList
	 */
	private List<Map<String, Object>> getAccountSettingData() {
		// Position 0 opens SignatureActivity and position 1 opens ResetPwdActivity, so this order
		// is tied to AccountItemClickListener.
		List<Map<String, Object>> userAccountList = new ArrayList<Map<String, Object>>();
		// 电子签名
		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", "电子签名");
		map_1.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		userAccountList.add(map_1);
		// 密码修改
		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", "密码修改");
		map_2.put("styleType", SettingAdapter.TYPE_ONLY_NAME);
		userAccountList.add(map_2);
		return userAccountList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies other than RESULT_OK, such as a cancelled picker, leave the stored ringtone
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ButtonNotification:
				try {
					// The picker returns a null URI when the user picks silent; that case is
					// stored as an empty string, which setMyRing treats as no current choice.
					Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					Log.d(TAG, "Uri:" + pickedUri);
					if (pickedUri != null) {
						SharedPreferences.Editor editor = mySettingSp.edit();
						// For user type 1 and id 42 the key is "1,42_noticeMusic", and the value
						// is the URI's string form.
						editor.putString(myUser.getUserType() + "," + myUser.getUserMyId() + "_noticeMusic", ""
								+ pickedUri);
						editor.commit();
						noticeMusic = "" + pickedUri;
					} else {// 选择了静音
						mySettingSp.edit().putString(myUser.getUserType() + "," + myUser.getUserMyId() + "_noticeMusic", "").commit();
						noticeMusic = "";
					}
				} catch (Exception ex) {
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		// Switches the action bar to a custom view whose title text is set from R.string.setting
		// and whose back button finishes this screen.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);

		TextView title_bar_center = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = this.getResources().getString(R.string.setting);
		title_bar_center.setText(title);
		Button btn = (Button) (actionBar.getCustomView().findViewById(R.id.back));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void exitApp() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("提示");
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// The "LocationService" broadcast is sent before finishApp, so it goes out while
				// this activity still exists.
				Intent intent = new Intent("LocationService");
				SettingActivity.this.sendBroadcast(intent);
				finishApp();
			}
		});
		b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setMessage("您是否要退出当前登录用户？");
		b.show();
	}

	private void finishApp() {
		// This activity finishes first, then app.exit() handles the other registered activities.
		finish();
		app.exit();

	}

	private void setMyRing() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置提示铃声");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// The stored value is read again here, not taken from the field, so the picker always
		// opens on what is saved for this user.
		noticeMusic = mySettingSp.getString(myUser.getUserType() + "," + myUser.getUserMyId() + "_noticeMusic", "");
		// A non-empty value is parsed back into a URI and preselected. An empty value passes a
		// null existing URI, so the picker starts with no ringtone marked.
		if (!noticeMusic.equals("")) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(noticeMusic));
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
		}
		// The chosen ringtone arrives later in onActivityResult with requestCode
		// ButtonNotification.
		startActivityForResult(intent, ButtonNotification);
	}

	private void goAppTwodimensionalActivity() {
		Intent appIntent = new Intent(SettingActivity.this, com.ts.phone.activity.TwodimensionalActivity.class);
		Bundle bundle = new Bundle();
		// The QR image address is the server base URL plus a fixed image path.
		// TwodimensionalActivity receives it under "url" along with a title.
		bundle.putString("url", ConstantData.WEBPLAT_URL + "templet/android_phone.png");
		bundle.putString("title", "手机APP二维码");
		appIntent.putExtras(bundle);
		startActivity(appIntent);
	}

	private void goFeedbackListActivity() {
		Intent msgintent = new Intent(SettingActivity.this, FeedbackListActivity.class);
		startActivity(msgintent);
	}

	private void checkVersion() {
		// The SOAP call runs in doInBackground, off the UI thread. Its map is read in
		// onPostExecute on the UI thread, where the dialogs can be shown.
		new AsyncTask<Void, Void, Void>() {
			Map<String, Object> mapVersion;

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils utils = new SoapUtils();
				mapVersion = utils.getMap("getPhoneVersion");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null map means no version data came back, so no dialog is shown. The
				// isFinishing check avoids showing a dialog on a screen that is closing.
				if (mapVersion != null && !isFinishing()) {// 已离开设置界面则不再弹框
					int version;
					PackageManager manager = getPackageManager();

					try {
						version = manager.getPackageInfo(getPackageName(), 0).versionCode;
						// The server's "version_code" is compared as an integer with the installed
						// versionCode. Installed 5 against server 6 offers the update; 6 against 6
						// shows the "latest version" notice.
						int newVersion = Integer.valueOf(mapVersion.get("version_code").toString());
						if (version < newVersion) {
							final AlertDialog.Builder alert = new AlertDialog.Builder(SettingActivity.this);
							alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
									.setPositiveButton("更新", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent updateIntent = new Intent(SettingActivity.this, UpdateService.class);
											// The download address comes from the same SOAP map
											// and is handed to UpdateService under the "url"
											// extra.
											updateIntent.putExtra("url", mapVersion.get("url").toString());
											startService(updateIntent);
										}

									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							alert.create().show();
						} else {
							new AlertDialog.Builder(SettingActivity.this).setTitle("软件升级").setMessage("已是最新版本")
									.setPositiveButton("确定", null).show();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * 账户管理点击事件
	 */
	class AccountItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			Intent intent = new Intent();
			// arg2 is the tapped row position. 0 opens the signature screen and 1 opens password
			// reset.
			if (arg2 == 0) {
				intent.setClass(SettingActivity.this, SignatureActivity.class);
			} else if (1 == arg2) {
				intent.setClass(SettingActivity.this, ResetPwdActivity.class);
			}
			startActivity(intent);
		}
	}

	/**
	 * 常用设置点击事件
	 */
	class UsualItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Only position 0, the ringtone row, starts an action here.
			switch (arg2) {
			case 0:
				setMyRing();
				break;
			}
		}
	}

	/**
	 * 关于我们点击事件
	 */
	class AboutItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Positions follow getAboutSettingData: 0 QR code, 1 feedback, 2 update check, 3
			// logout.
			switch (arg2) {
			case 0:
				goAppTwodimensionalActivity();
				break;
			case 1:
				goFeedbackListActivity();
				break;
			case 2:
				checkVersion();
				break;
			case 3:
				exitApp();
				break;
			}
		}
	}
}
