package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.TeaStuSearchActivity;
import com.ts.phone.util.ConstantData;

/** Teacher and student directory: search teachers, call one; a student's teachers. */
public class DirectoryTest extends AppTestBase {

	/** Opens the directory and its second tab (teacher search / my teachers); returns the tab's view. */
	private View secondTab(String login) {
		loginAs(login);
		TeaStuSearchActivity a = Robolectric.buildActivity(TeaStuSearchActivity.class).setup().get();
		// a teacher's first tab fills its class drop-down with the activity: let it load before leaving the tab
		waitUntil(() -> !login.startsWith("t") || ((Spinner) a.findViewById(R.id.my_classtab_sp)).getAdapter() != null);
		a.getActionBar().getCustomView().findViewById(R.id.tea_search_btn).performClick();
		// Runs the fragment transaction the click posted, so findFragmentById returns the new tab.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.resource_frame).getView();
	}

	/**
	 * Joins each row's t_Name with a trailing ";". Positions 0 and count-1 are the pull-to-refresh
	 * header and footer, so an adapter of 5 yields rows 1 to 3. An empty list gives "" and never
	 * matches an expected name.
	 */
	private static String names(ListView lv) {
		String s = "";
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			s += ((Map<?, ?>) lv.getAdapter().getItem(i)).get("t_Name") + ";";
		}
		return s;
	}

	@Test
	public void teacherSearchesByDepartmentAndNameThenCalls() {
		View tab = secondTab("t1001");
		ListView lv = ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> names(lv).equals("王老师;李老师;陈老师;"));
		Spinner dep = tab.findViewById(R.id.tea_department_sp);
		assertEquals("语文组", dep.getItemAtPosition(1));
		// Position 1 is 语文组; position 0, chosen again below, brings back every department.
		dep.setSelection(1);
		waitUntil(() -> names(lv).equals("李老师;"));

		dep.setSelection(0);
		// "李老师;" is 4 characters, so a length over 4 means the 语文组 filter is lifted and more than
		// one name is back.
		waitUntil(() -> names(lv).length() > 4);
		((EditText) tab.findViewById(R.id.search_user_edit)).setText("陈");
		tab.findViewById(R.id.confirm_search_user).performClick();
		waitUntil(() -> names(lv).equals("陈老师;"));
		// Row 1 is the first teacher after the header. getView builds a fresh row whose views can
		// be read and clicked.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("手机13700000003", ((TextView) row.findViewById(R.id.parent_tel)).getText().toString());
		row.findViewById(R.id.phone).performClick();
		// The tab's context is the activity, which records the dial intent the phone button
		// starts.
		Intent dial = shadowOf((android.app.Activity) tab.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700000003", dial.getDataString());
	}

	@Test
	public void studentSeesTheClassTeachersHeadFirst() {
		View tab = secondTab("s20250101");
		ListView lv = ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The head teacher's row comes first, so 王老师 can appear again further down.
		waitUntil(() -> names(lv).equals("王老师;李老师;王老师;陈老师;"));
		TextView first = lv.getAdapter().getView(1, null, lv).findViewById(R.id.stu_name);
		assertEquals("姓名王老师 (班主任)", first.getText().toString());
		TextView second = lv.getAdapter().getView(2, null, lv).findViewById(R.id.stu_name);
		assertTrue(second.getText().toString().endsWith("(语文老师)"));

		// a pull down from the top reloads the list and ends
		PullToRefreshListView pull = tab.findViewById(R.id.pull_refresh_list);
		// A drag from y 10 to y 400 at the list's top, 390 pixels downward, is a pull to refresh.
		MeTest.touch(pull, MotionEvent.ACTION_DOWN, 10, 10);
		MeTest.touch(pull, MotionEvent.ACTION_UP, 10, 400);
		// The header shows while the reload runs and hides when it ends. The names must come back
		// unchanged.
		assertTrue(pull.isHeaderShown());
		waitUntil(() -> !pull.isHeaderShown());
		assertEquals("王老师;李老师;王老师;陈老师;", names(lv));
	}

	/**
	 * There is no assertion: the test passes when delivering the failed replies to the destroyed
	 * screen throws nothing.
	 */
	@Test
	public void studentLeavesMyTeachersBeforeTheirLoadFails() throws Exception {
		loginAs("s20250101");
		ConstantData.changeServerUrl("http://127.0.0.1:1/", "school", "SchoolService"); // the network is gone
		CountDownLatch gate = new CountDownLatch(1);
		// The gate holds the loads back until the screen has been destroyed.
		QaTest.hold(gate);
		ActivityController<TeaStuSearchActivity> c = Robolectric.buildActivity(TeaStuSearchActivity.class).setup();
		tab(c.get(), R.id.tea_search_btn);
		// The whole activity goes down while the tab's loads are still held.
		c.pause().stop().destroy();
		gate.countDown();
		QaTest.hold(new CountDownLatch(0)).await(); // the loads have failed
		shadowOf(android.os.Looper.getMainLooper()).idle(); // and their replies reach the screen that has gone
	}

	/** Goes to the tab of the button at once, the tab it replaces gone; returns the tab's view. */
	private static View tab(FragmentActivity a, int button) {
		a.getActionBar().getCustomView().findViewById(button).performClick();
		// Runs the replacement now, so the returned view belongs to the new tab and the old tab is
		// already gone.
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentById(R.id.resource_frame).getView();
	}

	/** Taps the list's second row, as a user touching the list while it reloads. */
	private static void tapSecondRow(ListView lv) {
		// Child 0 is the header, so child 2 is the second row while the list is at its top. One
		// pixel below its top edge lands inside it.
		float y = lv.getChildAt(2).getTop() + 1;
		MeTest.touch(lv, MotionEvent.ACTION_DOWN, 10, y);
		MeTest.touch(lv, MotionEvent.ACTION_UP, 10, y);
	}

	/** Each tab's search empties the list, the user touches it and leaves the tab before the search answers. */
	@Test
	public void teacherTouchesAndLeavesListsWhileTheySearch() {
		loginAs("t1001");
		CountDownLatch gate = new CountDownLatch(1);
		QaTest.hold(gate);
		TeaStuSearchActivity a = Robolectric.buildActivity(TeaStuSearchActivity.class).setup().get();
		View tab = tab(a, R.id.tea_search_btn); // before 我的学生 has its classes
		// The gate opens only after the tab has changed.
		gate.countDown();
		ListView lv = ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> names(lv).equals("王老师;李老师;陈老师;"));
		((EditText) tab.findViewById(R.id.search_user_edit)).setText("无此人");
		tab.findViewById(R.id.confirm_search_user).performClick();
		tapSecondRow(lv);
		tab = tab(a, R.id.stu_search_btn);
		ListView all = ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// This means more than the header and footer plus two rows.
		waitUntil(() -> all.getAdapter().getCount() > 4);
		((EditText) tab.findViewById(R.id.search_user_edit)).setText("无此人");
		tab.findViewById(R.id.confirm_search_user).performClick();
		tapSecondRow(all);

		tab = tab(a, R.id.my_stu_btn);
		ListView stu = ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> stu.getAdapter().getCount() == 5); // 3 students, pull header and footer
		((EditText) tab.findViewById(R.id.search_user_edit)).setText("小红");
		tab.findViewById(R.id.confirm_search_user).performClick();
		tapSecondRow(stu);
		// Only 小红 remains, plus the header and footer.
		waitUntil(() -> stu.getAdapter().getCount() == 3);
	}
}
