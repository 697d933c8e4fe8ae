package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.staticgrowth.StaGrowInputActivity;
import com.ts.phone.staticgrowth.StaticTimeFilterActivity;
import com.ts.phone.staticstudent.StaticStudentActivity;
import com.ts.phone.unittest.EditUnitTestActivity;
import com.ts.phone.unittest.ScoreInputActivity;
import com.ts.phone.unittest.UnitTestActivity;

public class UnitTestStatisticsTest extends AppTestBase {

	/** The ListView of a PullToRefreshListView: its adapter counts the pull header and footer too. */
	private static ListView list(Activity a) {
		// Row r of the data is at position r + 1, and an empty list still counts 2.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void clickBar(Activity a, int id) {
		a.getActionBar().getCustomView().findViewById(id).performClick();
	}

	/** Clicks a unit test row, then an action of the sheet; returns the activity started, if any. */
	private static Intent operate(UnitTestActivity ut, int row, int action) {
		ListView lv = list(ut);
		// + 1 skips the pull header.
		lv.performItemClick(null, row + 1, 0);
		ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView);
		sheet.performItemClick(null, action, 0);
		return shadowOf(ut).getNextStartedActivity();
	}

	@Test
	public void addTestEnterAndConfirmScoresViewThemThenDelete() {
		loginAs("t1001");
		UnitTestActivity ut = Robolectric.buildActivity(UnitTestActivity.class).setup().get();
		Spinner course = (Spinner) ut.findViewById(R.id.course_sp);
		// 3 = one unit test plus the header and footer.
		waitUntil(() -> course.getAdapter() != null && list(ut).getAdapter().getCount() == 3);
		waitForRequests(); // under Robolectric the semester is heard twice: a second course list may still come
		course.setSelection(1); // 七年级数学
		waitForRequests();
		// The math course also has a single test: one row plus the header and footer.
		assertEquals(3, list(ut).getAdapter().getCount());

		clickBar(ut, R.id.addBtn);
		EditUnitTestActivity edit = Robolectric.buildActivity(EditUnitTestActivity.class,
				shadowOf(ut).getNextStartedActivity()).setup().get();
		// 4 = two class rows plus the header and footer.
		waitUntil(() -> list(edit).getAdapter().getCount() == 4); // classes 101, 102
		clickBar(edit, R.id.addBtn);
		// An empty name is refused with a toast, and nothing is saved.
		assertEquals("请输入单元测试名称", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.ut_name)).setText("第二单元 整式");
		clickBar(edit, R.id.addBtn);
		waitUntil(edit::isFinishing);
		// A new intent naming the same class matches the one started for a result, since
		// Intent.filterEquals ignores extras. So the screen receives the request code it used.
		shadowOf(ut).receiveResult(new Intent(ut, EditUnitTestActivity.class), Activity.RESULT_OK, null);
		waitUntil(() -> list(ut).getAdapter().getCount() == 4);
		// Position 1 is the first row, where the new test is expected.
		assertEquals("第二单元 整式", text(list(ut).getAdapter().getView(1, null, list(ut)), R.id.ut_name));

		// In the sheet, action 1 enters scores, 0 views them (below) and 3 deletes.
		ScoreInputActivity input = Robolectric.buildActivity(ScoreInputActivity.class, operate(ut, 0, 1)).setup().get();
		ListView scores = (ListView) input.findViewById(R.id.listview);
		waitUntil(() -> scores.getAdapter().getCount() == 3);
		((EditText) scores.getAdapter().getView(0, null, scores).findViewById(R.id.score_et)).setText("78");
		((EditText) scores.getAdapter().getView(1, null, scores).findViewById(R.id.score_et)).setText("91.5");
		// button1 saves the scores. button2 then confirms them, and only after that does classrank
		// fill in.
		clickBar(input, R.id.button1);
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("成绩保存成功"));
		clickBar(input, R.id.button2);
		// 78 is behind 91.5, so the first student ranks 2 in class.
		waitUntil(() -> "2".equals(String.valueOf(((Map<?, ?>) scores.getAdapter().getItem(0)).get("classrank"))));

		shadowOf(ut).receiveResult(new Intent(ut, ScoreInputActivity.class), Activity.RESULT_OK, null);
		// Scores went in for class 1 only, so class 2 still shows none entered.
		waitUntil(() -> text(list(ut).getAdapter().getView(1, null, list(ut)), R.id.cl_names)
				.startsWith("1班[成绩已审核确认]\n2班[成绩未录入]"));
		ScoreInputActivity view = Robolectric.buildActivity(ScoreInputActivity.class, operate(ut, 0, 0)).setup().get();
		ListView viewed = (ListView) view.findViewById(R.id.listview);
		waitUntil(() -> viewed.getAdapter().getCount() == 3);
		// This list has no pull header, so position 1 is the second student, ranked 1 with 91.5.
		View first = viewed.getAdapter().getView(1, null, viewed);
		assertEquals("李小红 91.5 1", text(first, R.id.s_name) + " " + text(first, R.id.ut_score) + " "
				+ text(first, R.id.classrank));

		operate(ut, 0, 3);
		// Deleting needs the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list(ut).getAdapter().getCount() == 3);
		// Checked on the server, so the row is gone there and not only from the list.
		assertTrue(server.query("SELECT * FROM unit_test WHERE e_name = '第二单元 整式'").isEmpty());
		operate(ut, 0, 3); // the last one: the list empties
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 2 = only the header and footer remain.
		waitUntil(() -> list(ut).getAdapter().getCount() == 2);
	}

	@Test
	public void thisWeekGrowthInputCountsAndStudentCounts() {
		loginAs("t1001");
		// The request code chooses the statistics by grade, and the title is only shown.
		Intent filter = new Intent().putExtra("requestCode", StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH)
				.putExtra("title", "按年级统计");
		StaticTimeFilterActivity tf = Robolectric.buildActivity(StaticTimeFilterActivity.class,
				filter.setClass(MyApplication.getInstance(), StaticTimeFilterActivity.class)).setup().get();
		tf.findViewById(R.id.static_start_day).performClick(); // the date screen closed without a date
		// A cancelled date screen returns null data. The filter must keep going without a start
		// day.
		shadowOf(tf).receiveResult(shadowOf(tf).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		ListView areas = (ListView) tf.findViewById(R.id.static_area_type);
		areas.performItemClick(null, 2, 0); // 本周
		tf.findViewById(R.id.static_search_btn).performClick();
		StaGrowInputActivity grades = Robolectric.buildActivity(StaGrowInputActivity.class,
				shadowOf(tf).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) grades.findViewById(R.id.simple_listview);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		View grade = rows.getAdapter().getView(0, null, rows);
		// seeded today: 2 attendance, 1 classroom and 1 daily performance, 1 comment
		assertEquals("七年级 5 2 1 1 1", text(grade, R.id.s_name) + " " + text(grade, R.id.hj) + " " + text(grade, R.id.kq)
				+ " " + text(grade, R.id.ktbx) + " " + text(grade, R.id.psbx) + " " + text(grade, R.id.shsj));

		StaticStudentActivity st = Robolectric.buildActivity(StaticStudentActivity.class).setup().get();
		waitUntil(() -> list(st).getAdapter().getCount() == 6); // 4 rows + pull header and footer
		StringBuilder counts = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			View r = list(st).getAdapter().getView(i, null, list(st));
			counts.append(text(r, R.id.stu_classtab)).append(text(r, R.id.stu_boy)).append(text(r, R.id.stu_girl))
					.append(text(r, R.id.stu_sum)).append(';');
		}
		// Each row is class, boys, girls, sum. 1班 2+1=3 and 2班 0+1=1 give the subtotal 2, 2, 4.
		// The last row has no class name and repeats the total.
		assertEquals("1班213;2班011;小计224;224;", counts.toString());
	}
}
