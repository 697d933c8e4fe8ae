package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallalix.zxing.activity.CaptureActivity;
import com.ts.phone.activity.LoginByIDActivity;
import com.ts.phone.activity.MainActivity;
import com.ts.phone.activity.SelectSchoolActivity;
import com.ts.phone.activity.StartActivity;
import com.ts.phone.model.User;
import com.ts.phone.unittest.UnitTestActivity;
import com.ts.phone.util.MD5;

public class StartupTest extends AppTestBase {

	/** Waits for the screen the activity starts, checks its class and builds it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent[] started = new Intent[1];
		// A lambda cannot assign a local, so the intent is kept in a one-element array.
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** Picks the entry in the spinner (each picker fills the next one when its entry is selected). */
	private static void choose(Activity a, int spinnerId, String text) {
		Spinner spinner = (Spinner) a.findViewById(spinnerId);
		// The picker's entries come from the network, so this waits until the wanted entry is
		// there.
		waitUntil(() -> spinner.getAdapter() != null && position(spinner, text) >= 0);
		// A Spinner does not report selecting the position it already has, so the selection is set
		// only when it differs.
		if (!text.equals(spinner.getSelectedItem())) {
			spinner.setSelection(position(spinner, text));
		}
		waitUntil(() -> text.equals(spinner.getSelectedItem()));
	}

	private static int position(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (text.equals(spinner.getAdapter().getItem(i))) {
				return i;
			}
		}
		// -1 keeps the waitUntil above polling until the entry appears.
		return -1;
	}

	private static GridView menu(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.main_frament_gv);
		// The menu is filled only after the user's modules load.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	@Test
	public void firstRunLogsInBySchoolAndTheNextStartLogsInByItself() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.login_method_ll).getVisibility());
		start.findViewById(R.id.btn_login_by_school).performClick();
		Activity select = next(start, com.ts.phone.activity.SelectSchoolActivity.class);
		choose(select, R.id.sp_province, "湖南省");
		choose(select, R.id.sp_city, "长沙市");
		choose(select, R.id.sp_county, "芙蓉区");
		choose(select, R.id.sp_school, "长沙市芙蓉实验中学");
		// The school's server URL is saved only after a school is chosen, and the login screen
		// needs it.
		waitUntil(() -> !"".equals(select.getSharedPreferences("loginFile", 0).getString("server_url", "")));
		select.findViewById(R.id.next_to_login).performClick();
		Activity login = next(select, com.ts.phone.activity.LoginBySchoolActivity.class);
		((TextView) login.findViewById(R.id.user)).setText("1001");
		((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// The progress dialog offers a cancel button while the login runs.
		Button cancel = ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		GridView grid = menu(next(login, MainActivity.class));
		// Only the password's MD5 is stored, both as the last login and per user id in "users".
		assertEquals(MD5.md5s(PASSWORD), login.getSharedPreferences("loginFile", 0).getString("userPwd", ""));
		assertEquals(MD5.md5s(PASSWORD), login.getSharedPreferences("users", 0).getString("1001", ""));
		assertEquals(12, grid.getAdapter().getCount());
		// The teacher's menu has 12 entries, and the exam room arrangement is the last one.
		assertEquals("班级考场安排", ((java.util.Map<?, ?>) grid.getAdapter().getItem(11)).get("ItemText"));

		// With the in-memory user cleared, the second start has to log in from the saved
		// preferences.
		MyApplication.getInstance().setLoginUser(null);
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		next(again, MainActivity.class);
		assertEquals("王老师", MyApplication.getInstance().getUserInfo().getUserName());
	}

	@Test
	public void eachPickerShowsTheCitiesOfTheProvinceLastChosen() throws Exception {
		SelectSchoolActivity select = Robolectric.buildActivity(SelectSchoolActivity.class).setup().get();
		choose(select, R.id.sp_school, "长沙市芙蓉实验中学");
		List<Runnable> loads = new ArrayList<>();
		// The executor only queues the city loads, so both provinces' requests are pending at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(loads::add); // a slow network: both provinces' cities load at once
		choose(select, R.id.sp_province, "广东省");
		choose(select, R.id.sp_province, "湖南省");
		// The default executor is restored before the queued loads run, in the order the provinces
		// were chosen.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable load : loads) {
			// Each load runs off the main thread and is joined, so the second province's result
			// arrives last.
			Thread t = new Thread(load);
			t.start();
			t.join();
		}
		Spinner city = (Spinner) select.findViewById(R.id.sp_city);
		waitUntil(() -> "长沙市".equals(city.getSelectedItem()));
		assertEquals(1, city.getAdapter().getCount());
		// The school picker must settle again after the city list was rebuilt.
		choose(select, R.id.sp_school, "长沙市芙蓉实验中学");

		choose(select, R.id.sp_province, "广西壮族自治区"); // no cities: the city picker keeps none of 湖南省's
		waitUntil(() -> "获取城市数据失败".equals(ShadowToast.getTextOfLatestToast()));
		// An empty result clears the city list instead of leaving the previous province's cities.
		assertEquals(0, city.getAdapter().getCount());
	}

	@Test
	public void aWrongSavedPasswordShowsTheFailureAndTheLoginButtons() {
		// With isFirst false, StartActivity tries to log in with the saved account, and the saved
		// "wrong" password makes it fail.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit().putBoolean("isFirst", false).commit();
		MyApplication.getInstance().getSharedPreferences("loginFile", 0).edit().putLong("schoolID", 4301020001L)
				.putString("userID", "1001").putString("userPwd", "wrong").putString("server_url", server.baseUrl()).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(() -> start.findViewById(R.id.login_method_ll).getVisibility() == View.VISIBLE);
		assertEquals("登录失败，请检查网络或账号信息", ShadowToast.getTextOfLatestToast());
	}

	private static MainActivity loginById(String id) {
		LoginByIDActivity login = Robolectric.buildActivity(LoginByIDActivity.class).setup().get();
		((TextView) login.findViewById(R.id.user)).setText(id);
		((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		return next(login, MainActivity.class);
	}

	@Test
	public void loginByIdAsAStudentShowsTheStudentsMenu() {
		// The student's menu has 11 entries, one fewer than the teacher's 12.
		assertEquals(11, menu(loginById("s20250101")).getAdapter().getCount());
	}

	@Test
	public void loginByIdKeepsOnlyThePasswordsMd5AndLogsInAgainWithIt() {
		loginById("t1001");
		assertEquals(MD5.md5s(PASSWORD), MyApplication.getInstance().getSharedPreferences("loginFile", 0).getString("IDPwd", ""));
		// Logins by id store the MD5 under IDPwd and in "id_users", keyed by the login id.
		assertEquals(MD5.md5s(PASSWORD), MyApplication.getInstance().getSharedPreferences("id_users", 0).getString("t1001", ""));
		LoginByIDActivity again = Robolectric.buildActivity(LoginByIDActivity.class).setup().get();
		// No fields are typed, so this login can only succeed from the saved hash.
		again.findViewById(R.id.btn_login).performClick();
		next(again, MainActivity.class);
	}

	@Test
	public void loginByIdAsAParentKeepsTheParentsIdRoleAndGrade() {
		loginById("p13900000001");
		User user = MyApplication.getInstance().getUserInfo();
		// The parent's own id 3001 is kept in fID.
		assertEquals(3001, user.getfID());
		assertEquals("张小明的家长", user.getUserRole());
		assertEquals("1", user.getG_id());
	}

	@Test
	public void scanAsksForTheCameraAndOpensTheScannerOnceAllowed() throws Exception {
		loginAs("t1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.scanLoginImage).performClick();
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		// The permission is granted before the result arrives, so the check inside the handler
		// passes.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The frame the scanner will decode holds a path under the school's site.
		writeQrFrame(main, "/app/qrLogin.do?token=web41");
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The server marks the token with status 1 once the scan authorises it.
		waitUntil(() -> !server.query("SELECT * FROM qr_login WHERE token = 'web41' AND status = 1").isEmpty());
		writeQrFrame(main, "/../evil/qrLogin.do?token=web43"); // a path out of the school's site gets no account
		main.findViewById(R.id.scanLoginImage).performClick();
		scan = shadowOf(main).getNextStartedActivity();
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("无效的二维码！", ShadowToast.getTextOfLatestToast());

		// the 应用 tab's scan asks too, and only it opens the scanner
		shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitUntil(() -> main.findViewById(R.id.scanIv) != null);
		main.findViewById(R.id.scanIv).performClick();
		PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
		assertNotSame(asked, again);
		// The queue is cleared so the final null check proves that only the granted result opened
		// the scanner.
		shadowOf(main).clearNextStartedActivities();
		main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("您没有授权相机权限，可能导致功能不可用！", ShadowToast.getTextOfLatestToast());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void homePageOpensTheRolesModulesAndAScannedCodeAuthorisesTheWebLogin() throws Exception {
		loginAs("t1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitUntil(() -> main.findViewById(R.id.list_home) != null);
		ListView roles = (ListView) main.findViewById(R.id.list_home);
		waitUntil(() -> roles.getAdapter() != null && roles.getAdapter().getCount() == 2);
		GridView mods = (GridView) roles.getAdapter().getView(1, null, roles).findViewById(R.id.lv_item_gv_imgs);
		int unitTest = 1; // 管理: 监考汇总, 单元测试, ...
		// The listener is called directly with position and id 1 to open the unit test module.
		mods.getOnItemClickListener().onItemClick(mods, null, unitTest, unitTest);
		assertEquals(UnitTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		writeQrFrame(main, "/app/qrLogin.do?token=web42");
		// With the permission already granted, the scan opens the scanner without asking.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.scanIv).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		waitUntil(() -> !server.query("SELECT * FROM qr_login WHERE token = 'web42' AND status = 1").isEmpty());
		// The authorised token is bound to the logged-in teacher's userID.
		assertEquals(Collections.singletonMap("userID", "1001"),
				server.query("SELECT userID FROM qr_login WHERE token = 'web42'").get(0));
		waitUntil(() -> "已授权，正在登录！！！".equals(ShadowToast.getTextOfLatestToast()));
		writeQrFrame(main, "2/app/qrLogin.do?token=web44"); // another site's path (/school2/...) gets no account
		main.findViewById(R.id.scanIv).performClick();
		scan = shadowOf(main).getNextStartedActivity();
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("无效的二维码！", ShadowToast.getTextOfLatestToast());
	}
}
