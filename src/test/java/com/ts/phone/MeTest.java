package com.ts.phone;

import static com.ts.phone.ForumTest.bar;
import static com.ts.phone.ForumTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ts.phone.activity.AddContentActivity;
import com.ts.phone.activity.FeedbackDetailActivity;
import com.ts.phone.activity.FeedbackListActivity;
import com.ts.phone.activity.ResetPwdActivity;
import com.ts.phone.activity.SettingActivity;
import com.ts.phone.activity.SignatureActivity;
import com.ts.phone.service.LocationService;
import com.ts.phone.service.UpdateService;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.MD5;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.SlideSwitch;

public class MeTest extends AppTestBase {

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal and metaState is 0. The three touches share nothing
		// but the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static String signature() {
		return FormatUtils.getSoapString(new SoapUtils().getMapByMap("getMySignature", 1, 1001L).get("signature"));
	}

	@Test
	public void teacherUploadsADrawnSignature() {
		loginAs("t1001");
		SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		// The empty-history toast must come first, so the signature seen later can only be the one
		// drawn here.
		waitUntil(() -> "暂无历史签名".equals(ShadowToast.getTextOfLatestToast()));
		View pad = s.findViewById(R.id.signature_pad);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
		touch(pad, MotionEvent.ACTION_UP, 120, 30);
		s.findViewById(R.id.save_button).performClick();
		waitUntil(s::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		byte[] jpeg = Base64.getDecoder().decode(signature());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the stored Base64 must decode to a JPEG.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);

		final SignatureActivity again = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		// A new screen shows the uploaded signature as its history.
		waitUntil(() -> ((ImageView) again.findViewById(R.id.history_signature)).getDrawable() != null);
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldPassword() {
		loginAs("t1001");
		ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		((EditText) r.findViewById(R.id.old_pwd)).setText("654321");
		((EditText) r.findViewById(R.id.new_pwd)).setText("abc12345");
		((EditText) r.findViewById(R.id.confirm_pwd)).setText("abc12345");
		bar(r, R.id.addBtn).performClick();
		// No wait here: the wrong old password is refused at once, before any server call.
		assertEquals("原密码输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.old_pwd)).setText(PASSWORD);
		bar(r, R.id.addBtn).performClick();
		waitUntil(r::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// The old password no longer logs in. The login returns an empty map.
		assertTrue(new SoapUtils().getMap("loginById", "t1001", MD5.md5s(PASSWORD)).isEmpty());
		assertEquals("王老师", new SoapUtils().getMap("loginById", "t1001", MD5.md5s("abc12345")).get("userName"));
	}

	@Test
	public void theServerRefusesAnOldPasswordThatIsNoLongerTheAccounts() {
		loginAs("t1001");
		// changed on another phone: the password this phone keeps is out of date
		new SoapUtils().getMapByMap("updatePwd", 1001L, 1, MD5.md5s("abc12345"), MD5.md5s(PASSWORD));
		ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		((EditText) r.findViewById(R.id.old_pwd)).setText(PASSWORD);
		((EditText) r.findViewById(R.id.new_pwd)).setText("xyz98765");
		((EditText) r.findViewById(R.id.confirm_pwd)).setText("xyz98765");
		bar(r, R.id.addBtn).performClick();
		// The old password typed here matches what the phone keeps, so only the server refuses it.
		// The account keeps "abc12345".
		waitUntil(() -> "修改失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("王老师", new SoapUtils().getMap("loginById", "t1001", MD5.md5s("abc12345")).get("userName"));
	}

	@Test
	public void feedbackQuestionIsListed() {
		loginAs("t1001");
		final FeedbackListActivity f = Robolectric.buildActivity(FeedbackListActivity.class).setup().get();
		waitUntil(() -> rows(f).getCount() == 1);
		assertEquals("已回复", ((Map<?, ?>) rows(f).getItem(0)).get("tsq_status"));
		ForumTest.list(f).performItemClick(null, 1, 0);
		FeedbackDetailActivity d = Robolectric.buildActivity(FeedbackDetailActivity.class, shadowOf(f).getNextStartedActivity())
				.setup().get();
		waitUntil(() -> rows(d).getCount() == 1);
		ListAdapter replies = rows(d);
		ForumTest.pull(d.findViewById(R.id.pull_refresh_list), false); // the next page: none
		waitUntil(() -> "暂无回复，请耐心等待！".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(replies, rows(d)); // the list keeps its place (a new adapter for each page sent it to the top)
		bar(f, R.id.addBtn).performClick();
		Intent addIntent = shadowOf(f).getNextStartedActivity();
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class, addIntent).setup().get();
		bar(add, R.id.addBtn).performClick();
		// An empty title is refused before the content is checked.
		assertEquals("请输入标题内容！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_title)).setText("希望增加夜间模式");
		((EditText) add.findViewById(R.id.et_content)).setText("晚上看屏幕太亮。");
		bar(add, R.id.addBtn).performClick();
		waitUntil(add::isFinishing);
		shadowOf(f).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		// The new question is listed first, marked 未回复.
		waitUntil(() -> rows(f).getCount() == 2);
		Map<?, ?> q = (Map<?, ?>) rows(f).getItem(0);
		assertEquals("希望增加夜间模式", q.get("title"));
		assertEquals("未回复", q.get("tsq_status"));
	}

	@Test
	public void updateCheckDownloadsTheServersApk() throws Exception {
		loginAs("t1001");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView usual = (ListView) a.findViewById(R.id.setting_listview_usual);
		// Row 1 of the usual list holds the location switch. Turning it on starts the service and
		// saves the flag under "1,1001_isLocation".
		SlideSwitch location = (SlideSwitch) usual.getAdapter().getView(1, null, usual).findViewById(R.id.slideSwitch);
		location.performClick();
		assertEquals(LocationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertTrue(a.getSharedPreferences("mySetting", 0).getBoolean("1,1001_isLocation", false));
		// a ringtone, then silence (the picker returns no address): the picker opens on the last choice
		Uri ring = Uri.parse("content://media/internal/audio/media/7");
		// A ringtone, then silence. The picker must then open on silence, not on the earlier
		// ringtone.
		for (Uri picked : new Uri[] { ring, null }) {
			usual.performItemClick(null, 0, 0);
			Intent pick = shadowOf(a).getNextStartedActivity();
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		}
		usual.performItemClick(null, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		((ListView) a.findViewById(R.id.setting_listview_about)).performItemClick(null, 2, 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedService() != null);
		Intent start = shadowOf(a).getNextStartedService();
		final ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, start).create()
				.startCommand(0, 1);
		// The service stops itself once the download finishes. The install intent then appears on
		// the application, not the settings screen.
		waitUntil(() -> shadowOf(c.get()).isStoppedBySelf());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved in external storage under the URI's last path segment, and its bytes
		// must match the file the server serves.
		File apk = new File(Environment.getExternalStorageDirectory(), install.getData().getLastPathSegment());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/apk/ts_phone.apk").toPath()),
				Files.readAllBytes(apk.toPath()));

		// the user leaves the settings before the check answers: no dialog comes up over the screen below
		Dialog last = ShadowAlertDialog.getLatestAlertDialog();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the answer waits on the main looper
		((ListView) a.findViewById(R.id.setting_listview_about)).performItemClick(null, 2, 0);
		bar(a, R.id.back).performClick();
		waitUntil(a::isFinishing);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}
}
