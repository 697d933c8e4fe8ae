package com.ts.phone;

import static com.ts.phone.NotificationTest.list;
import static com.ts.phone.NotificationTest.open;
import static com.ts.phone.NotificationTest.repliesBefore;
import static com.ts.phone.NotificationTest.start;
import static com.ts.phone.NotificationTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.NoticeDetail;
import com.ts.phone.service.AlarmReceiver;
import com.ts.phone.util.SoapUtils;

/**
 * Native graphics, so Paint reports the fake bold that marks unread rows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest extends AppTestBase {

	/**
	 * Notice rows keep their title under notice_title, not title as notification rows do.
	 */
	static boolean bold(Activity a, int row) {
		TextView title = (TextView) rows(a).getView(row, null, list(a)).findViewById(R.id.notice_title);
		return title.getPaint().isFakeBoldText();
	}

	@Test
	public void studentFiltersAndReadsNotices() {
		loginAs("s20250101");
		new SoapUtils().getMap("readNotice", 1, "2,20011;"); // read by a student whose id starts with 2001
		final ListViewActivity a = open("NOTICE", new SoapUtils().get("getNoticeTypes", 101L));
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 3);
		// Bold marks unread.
		assertFalse(bold(a, 0));
		assertTrue(bold(a, 2));

		a.getActionBar().getCustomView().findViewById(R.id.select_tv).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView types = (ListView) pop.getContentView().findViewById(R.id.lvGroup2);
		// Type 1's load is queued, then type 2 is chosen before type 1 can reply.
		types.performItemClick(null, 1, 0);
		repliesBefore(() -> types.performItemClick(null, 2, 0));
		assertEquals(3, rows(a).getCount()); // the first type's late reply is dropped
		waitUntil(() -> rows(a).getCount() == 1);
		Map<?, ?> notice = (Map<?, ?>) rows(a).getItem(0);
		assertEquals("教务公告", notice.get("nt_name"));
		assertTrue(bold(a, 0));

		// List positions count the header, so position 1 is row 0 of rows(a).
		list(a).performItemClick(null, 1, 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		NoticeDetail d = Robolectric.buildActivity(NoticeDetail.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("关于期中考试的安排", ((TextView) d.findViewById(R.id.nt_title)).getText().toString());
		assertEquals("教务处", ((TextView) d.findViewById(R.id.nt_publish_department)).getText().toString());
		// Opening the notice marks it read on the list.
		assertFalse(bold(a, 0));
		// The server now holds this student in the notice's readerId.
		assertEquals("2,2001;", new SoapUtils().get("getNotices", 101L, 2, 2, 0, 20).get(0).get("readerId"));

		server.stop(); // a notice tapped while the server can't be reached
		// With the server down, the tap must start no screen.
		list(a).performItemClick(null, 1, 0);
		// An empty step: it only lets the loads already started reply.
		repliesBefore(() -> {
		});
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void alarmReminderOpensNoticeDetail() {
		Context app = RuntimeEnvironment.getApplication();
		// The reminder's "key" extra is the notice as JSON.
		Intent alarm = new Intent("NOTICE").putExtra("key",
				"{\"nid\":4,\"title\":\"校园开放日\",\"publishDate\":{\"time\":1762308000000}}");
		new AlarmReceiver().onReceive(app, alarm);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		NoticeDetail d = Robolectric.buildActivity(NoticeDetail.class, open).setup().get();
		assertEquals("校园开放日", ((TextView) d.findViewById(R.id.nt_title)).getText().toString());
	}

	@Test
	public void studentLeavesARecreatedNoticeListBeforeANoticeOpens() {
		loginAs("s20250101");
		ActivityController<ListViewActivity> c = start("NOTICE", new SoapUtils().get("getNoticeTypes", 101L));
		// recreate checks that the click reaches the new instance's handlers.
		c.recreate();
		final ListViewActivity a = c.get();
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 3);
		list(a).performItemClick(null, 1, 0);
		// The screen is destroyed before the detail load replies, so nothing may open.
		c.pause().stop().destroy();
		repliesBefore(() -> {
		});
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
