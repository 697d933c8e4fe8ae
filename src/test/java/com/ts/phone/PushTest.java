package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.ts.phone.activity.NoticeDetail;
import com.ts.phone.service.AlarmReceiver;
import com.ts.phone.util.BadgeUtil;
import com.ts.phone.util.PushServiceUtil;

public class PushTest extends AppTestBase {
	private final Application app = MyApplication.getInstance();

	private void push(String action, String extra, String value, String custom) {
		// setPackage limits delivery to this app's receivers.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value)
				.putExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT, "内容").putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, custom));
		// The condition is already true. The call only lets queued main-thread work, the receiver
		// included, run.
		waitUntil(() -> true);
	}

	@Test
	public void startingPushBindsTheDeviceAndSetsTheUsersTags() {
		loginAs("s20250101");
		PushServiceUtil.start(app);
		// Binding reaches the server asynchronously.
		waitUntil(() -> !server.query("SELECT device FROM user_device WHERE myId = 2001 AND userType = 2").isEmpty());
		// The channel id kept on the device must be the one the server recorded.
		String channel = app.getSharedPreferences("baidu_push_stand_in", 0).getString("channel_id", null);
		assertEquals(channel, server.query("SELECT device FROM user_device WHERE myId = 2001").get(0).get("device"));
		// User type 2, campus 101 and class 101 give role_2, campus_101 and classtab_101.
		Set<String> expected = new HashSet<String>(Arrays.asList("role_2", "campus_101", "classtab_101"));
		waitUntil(() -> expected.equals(app.getSharedPreferences("baidu_push_stand_in", 0).getStringSet("tags", null)));
	}

	@Test
	public void arrivedMailIsCountedAndAClickedNoticeOpensIt() {
		loginAs("s20250101");
		final int[] updates = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter("updateCount.InfoFragment"));
		// EAMIL_COUNT is static and can carry over from other tests, so the test compares against
		// the value before.
		int before = PushServiceUtil.EAMIL_COUNT;
		// Reset, so one mail must make the badge exactly 1.
		BadgeUtil.resetBadgeCount(app);
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_NOTIFICATION_TITLE, "新邮件", "{\"type\":\"EMAIL\"}");
		assertEquals(before + 1, PushServiceUtil.EAMIL_COUNT);
		assertEquals(1, updates[0]);
		List<Intent> badges = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> BadgeUtil.ACTION_BADGE_COUNT_UPDATE.equals(i.getAction())).collect(Collectors.toList());
		// Only the last badge broadcast counts.
		assertEquals(1, badges.get(badges.size() - 1).getIntExtra("badge_count", -1));

		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_NOTIFICATION_TITLE, "公告",
				"{\"type\":\"NOTICE\",\"key\":{\"nid\":1,\"title\":\"运动会通知\",\"content\":\"周五举行\","
						+ "\"publishDate\":{\"time\":1760000000000}}}");
		// A clicked NOTICE push opens NoticeDetail from the application.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NoticeDetail.class.getName(), started.getComponent().getClassName());
		NoticeDetail detail = Robolectric.buildActivity(NoticeDetail.class, started).setup().get();
		assertEquals("运动会通知", ((TextView) detail.findViewById(R.id.nt_title)).getText().toString());

		// a type the app does not know opens nothing
		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_NOTIFICATION_TITLE, "新功能", "{\"type\":\"NEW_TYPE\"}");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void passThroughMessageSchedulesTheReminder() {
		// showTime is the alarm's trigger time in epoch milliseconds. Both reminders must be kept.
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_PUSH_MESSAGE,
				"{\"custom_content\":{\"type\":\"NOTICE\",\"key\":\"{}\",\"showTime\":1893456000000}}", null);
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_PUSH_MESSAGE,
				"{\"custom_content\":{\"type\":\"NOTICE\",\"key\":\"{\\\"nid\\\":2}\",\"showTime\":1893459600000}}", null);
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The earlier of the two: 1893456000000 is 3,600,000 ms before 1893459600000.
		assertEquals(1893456000000L, alarm.getTriggerAtMs());
		Intent reminder = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), reminder.getComponent().getClassName());
		assertTrue("NOTICE".equals(reminder.getAction()));
	}
}
