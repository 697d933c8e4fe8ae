package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.NotificationDetailActivity;
import com.ts.phone.fragment.FragmentControlCenter;
import com.ts.phone.util.SoapUtils;

/** Native graphics: list rows show unread items with a fake-bold Paint. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest extends AppTestBase {

	/** Opens ListViewActivity as the messages tab does. */
	static ListViewActivity open(String name, List<Map<String, Object>> listMap) {
		return start(name, listMap).get();
	}

	/** Opens ListViewActivity as the messages tab does; the controller leaves or recreates the screen. */
	static ActivityController<ListViewActivity> start(String name, List<Map<String, Object>> listMap) {
		// Going through FragmentControlCenter gives the intent the same extras the app uses.
		FragmentControlCenter.goListViewActivity(RuntimeEnvironment.getApplication(), name, null, listMap);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(ListViewActivity.class, intent).setup();
	}

	/** Takes the step (which may start loads), lets the loads started before it reply to the screen, and returns
	 * before the step's own loads can: AsyncTask runs the app's loads one after another. */
	static void repliesBefore(Runnable step) {
		// An array, so the lambda can set it. It is written only on the main thread.
		final boolean[] replied = { false };
		final CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask.execute queues on the same serial executor as the app's loads. This task runs
		// after the loads queued so far and blocks every later one until hold opens.
		AsyncTask.execute(() -> {
			// Earlier loads posted their replies before this post, so the flag flips only after
			// the main thread has handled them.
			new Handler(Looper.getMainLooper()).post(() -> replied[0] = true);
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		try {
			step.run();
			// step runs after the blocker is queued, so its own loads wait behind it.
			waitUntil(() -> replied[0]);
		} finally {
			// Always open the blocker, or the serial queue stays stuck for every later load and
			// test.
			hold.countDown();
		}
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static ListAdapter rows(Activity a) {
		ListAdapter adapter = list(a).getAdapter();
		// The list has a header, so rows index without it while click positions include it: row 1
		// is position 2.
		return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	static boolean bold(Activity a, int row) {
		TextView title = (TextView) rows(a).getView(row, null, list(a)).findViewById(R.id.title);
		return title.getPaint().isFakeBoldText();
	}

	@Test
	public void studentReadsAReceivedNotification() {
		loginAs("s20250101");
		final ListViewActivity a = open("NOTIFICATION", null);
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 2);
		assertEquals("家长会通知", ((Map<?, ?>) rows(a).getItem(0)).get("title"));
		assertFalse(bold(a, 0));
		assertTrue(bold(a, 1));

		// Position 2 is rows(a) row 1, the unread one.
		list(a).performItemClick(null, 2, 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Notifications opened from the received list carry type 0.
		assertEquals(0, intent.getIntExtra("notificationType", -1));
		NotificationDetailActivity d = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
		assertEquals("期中考试安排", ((TextView) d.findViewById(R.id.nt_title)).getText().toString());
		assertEquals("王老师", ((TextView) d.findViewById(R.id.nt_sender)).getText().toString());
		assertEquals("2025-11-01 08:30:00", ((TextView) d.findViewById(R.id.nt_senddate)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.notification_detail)).getText().toString().contains("期中考试定于"));

		assertFalse(bold(a, 1));
		// Reading it sets its receive status to "1" on the server.
		assertEquals("1", new SoapUtils().get("getReceiveNotifications", 2001L, 2, 0, 20).get(1).get("n_receiveStatus"));
	}

	@Test
	public void teacherSeesSentNotificationsWithReaders() {
		loginAs("t1001");
		final ListViewActivity a = open("NOTIFICATION", null);
		a.getActionBar().getCustomView().findViewById(R.id.send_notification).performClick();
		waitUntil(() -> rows(a).getCount() == 3);
		TextView name = (TextView) rows(a).getView(1, null, list(a)).findViewById(R.id.name);
		// Receivers over readers: 3 receivers and 1 reader, the names checked below.
		assertEquals("接收人数:3/1", name.getText().toString());

		list(a).performItemClick(null, 2, 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		NotificationDetailActivity d = Robolectric
				.buildActivity(NotificationDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("张小明、李小红、王小刚", ((TextView) d.findViewById(R.id.nt_receiver)).getText().toString());
		assertEquals("李小红", ((TextView) d.findViewById(R.id.nt_reader)).getText().toString());
	}

	@Test
	public void teacherSwitchesListsBeforeTheyLoad() {
		loginAs("t1001");
		final ListViewActivity a = open("NOTIFICATION", null);
		final View bar = a.getActionBar().getCustomView();
		bar.findViewById(R.id.send_notification).performClick();
		repliesBefore(() -> bar.findViewById(R.id.receive_notification).performClick());
		assertEquals(0, rows(a).getCount()); // the sent list's late reply stays out of the received one
		// Once rl is hidden, the received list must still hold none of the sent rows.
		waitUntil(() -> a.findViewById(R.id.rl).getVisibility() == View.GONE);
		assertEquals(0, rows(a).getCount());
	}

	@Test
	public void studentLeavesBeforeANotificationOpens() {
		loginAs("s20250101");
		ActivityController<ListViewActivity> c = start("NOTIFICATION", null);
		waitUntil(() -> rows(c.get()) != null && rows(c.get()).getCount() == 2);
		list(c.get()).performItemClick(null, 2, 0);
		c.pause().stop().destroy();
		repliesBefore(() -> {
		});
		// Destroyed before the detail load replied, the screen must start nothing.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
