package com.ts.phone;

import static com.ts.phone.NotificationTest.bold;
import static com.ts.phone.NotificationTest.list;
import static com.ts.phone.NotificationTest.open;
import static com.ts.phone.NotificationTest.repliesBefore;
import static com.ts.phone.NotificationTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.phone.activity.EmailDetail;
import com.ts.phone.activity.EmailWrite;
import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.SearchSchoolActivity;
import com.ts.phone.activity.SearchUserActivity;
import com.ts.phone.model.SortModel;
import com.ts.phone.util.SoapUtils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailTest extends AppTestBase {

	@Test
	public void teacherMailsAStudentWhoReadsIt() {
		loginAs("t1001");
		final ListViewActivity a = open("EMAIL", null);
		// rows(a) can be null before the first load, hence the null check first.
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 1);
		a.getActionBar().getCustomView().findViewById(R.id.write_email).performClick();
		// EmailWrite is built from the intent the write button started, so its result can be
		// handed back with that intent.
		Intent writeIntent = shadowOf(a).getNextStartedActivity();
		EmailWrite w = Robolectric.buildActivity(EmailWrite.class, writeIntent).setup().get();

		w.findViewById(R.id.receiver).performClick();
		Intent searchIntent = shadowOf(w).getNextStartedActivity();
		final SearchUserActivity s = Robolectric.buildActivity(SearchUserActivity.class, searchIntent).setup().get();
		((EditText) s.findViewById(R.id.search_user_edit)).setText("小明");
		// This searches the own school by name, and exactly one user matches.
		s.findViewById(R.id.search_local_school).performClick();
		final ListView found = (ListView) s.findViewById(R.id.search_result);
		waitUntil(() -> found.getAdapter() != null);
		assertEquals(1, found.getCount());
		found.performItemClick(null, 0, 0);
		// Picking a row returns at once with GO_PREVIOUS_ACTIVITY. The result is then passed to
		// EmailWrite by hand.
		assertEquals(SearchUserActivity.GO_PREVIOUS_ACTIVITY, shadowOf(s).getResultCode());
		shadowOf(w).receiveResult(searchIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("张小明;", ((TextView) w.findViewById(R.id.receiverDescripe)).getText().toString());

		((EditText) w.findViewById(R.id.theme)).setText("周末活动");
		((EditText) w.findViewById(R.id.content)).setText("周六上午九点在学校门口集合。");
		w.findViewById(R.id.send_email).performClick();
		waitUntil(w::isFinishing);
		assertEquals(EmailWrite.RESULT_SEND_EMAIL, shadowOf(w).getResultCode());
		shadowOf(a).receiveResult(writeIntent, EmailWrite.RESULT_SEND_EMAIL, shadowOf(w).getResultIntent());
		// The new mail is listed first.
		waitUntil(() -> rows(a).getCount() == 2);
		assertEquals("周末活动", ((Map<?, ?>) rows(a).getItem(0)).get("em_Topic"));
		assertEquals("张小明", ((Map<?, ?>) rows(a).getItem(0)).get("em_ReceiverName"));

		loginAs("s20250101");
		final ListViewActivity b = open("EMAIL", null);
		waitUntil(() -> rows(b) != null && rows(b).getCount() == 2);
		assertEquals("周末活动", ((Map<?, ?>) rows(b).getItem(0)).get("em_Topic"));
		// Unread mail is bold in the student's list, and opening it clears the bold.
		assertTrue(bold(b, 0));
		// Position 1 of the list view is row 0 of rows, because the list has a header in front.
		list(b).performItemClick(null, 1, 0);
		EmailDetail d = Robolectric.buildActivity(EmailDetail.class, shadowOf(b).getNextStartedActivity()).setup().get();
		assertEquals("周六上午九点在学校门口集合。", ((TextView) d.findViewById(R.id.email_detail)).getText().toString());
		assertEquals("发件人:王老师", ((TextView) d.findViewById(R.id.sender_name)).getText().toString());
		assertFalse(bold(b, 0));
		// The read mark reaches the server asynchronously, so the server is polled until
		// em_ReceiveStatus is "1".
		waitUntil(() -> "1".equals(new SoapUtils().get("getReceiveEmailList", 2001L, 2, 0, 20).get(0).get("em_ReceiveStatus")));
	}

	@Test
	public void searchesByIdInAPickedSchool() {
		loginAs("s20250101");
		final SearchUserActivity s = Robolectric.setupActivity(SearchUserActivity.class);
		((EditText) s.findViewById(R.id.search_user_edit)).setText("1001");
		s.findViewById(R.id.search_other_school).performClick();
		// Searching another school first opens the school picker for a result.
		waitUntil(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		Intent schoolIntent = shadowOf(s).getNextStartedActivity();
		SearchSchoolActivity p = Robolectric.buildActivity(SearchSchoolActivity.class, schoolIntent).setup().get();
		ListView schools = (ListView) p.findViewById(R.id.school_list);
		// the own school; pinyin4j may read 长 as "zhang", so its place in the A-Z list is not fixed
		int own = ((SortModel) schools.getAdapter().getItem(0)).getName().startsWith("长沙") ? 0 : 1;
		schools.performItemClick(null, own, 0);
		// The picker's result goes back to the search by hand, and the search then runs in that
		// school.
		shadowOf(s).receiveResult(schoolIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		final ListView found = (ListView) s.findViewById(R.id.search_result);
		waitUntil(() -> found.getAdapter() != null);
		assertEquals("王老师(1001)", ((Map<?, ?>) found.getAdapter().getItem(0)).get("showName"));
		// A second picker lists the chosen school once among the recent ones.
		p = Robolectric.buildActivity(SearchSchoolActivity.class, schoolIntent).setup().get();
		assertEquals(1, ((GridView) p.findViewById(R.id.recent_school_grid)).getAdapter().getCount());
	}

	@Test
	public void sendingWithoutReceiverIsRefused() {
		loginAs("t1001");
		EmailWrite w = Robolectric.setupActivity(EmailWrite.class);
		((EditText) w.findViewById(R.id.theme)).setText("周末活动");
		w.findViewById(R.id.send_email).performClick();
		assertEquals("请添加收件人！", ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
	}

	@Test
	public void teacherSwitchesBoxesBeforeTheyLoad() {
		loginAs("t1001");
		final ListViewActivity a = open("EMAIL", null);
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 1);
		final View bar = a.getActionBar().getCustomView();
		bar.findViewById(R.id.send_email).performClick();
		assertEquals(2, list(a).getCount()); // the list shows only its refresh header and footer while the sent box loads
		// The switch back to the inbox happens before the sent box's reply arrives.
		repliesBefore(() -> bar.findViewById(R.id.receive_email).performClick());
		assertEquals(0, rows(a).getCount()); // the sent box's late reply stays out of the inbox
		waitUntil(() -> rows(a).getCount() == 1);
		assertEquals("请假条", ((Map<?, ?>) rows(a).getItem(0)).get("em_Topic"));
	}
}
