package com.ts.phone;

import static com.ts.phone.ExamArrangeTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.ExamList;
import com.ts.phone.activity.HListActivity;
import com.ts.phone.activity.StuScoreList;
import com.ts.phone.util.ConstantData;

/** Scores: a class's score sheet (teacher) and a student's scores by semester. */
public class ScoresTest extends AppTestBase {

	@Test
	public void teacherOpensTheClassScoreSheet() {
		loginAs("t1001");
		Intent intent = new Intent(MyApplication.getInstance(), ExamList.class).putExtra("cs_id", "1").putExtra("cl_id", "101")
				.putExtra("cl_name", "1班");
		Activity a = Robolectric.buildActivity(ExamList.class, intent).setup().get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.refresh_item)).getRefreshableView();
		// The adapter is set only after the exams have loaded.
		waitUntil(() -> lv.getAdapter() != null);
		// Two exams plus the pull header and footer.
		assertEquals(4, lv.getAdapter().getCount());
		View first = lv.getAdapter().getView(1, null, lv);
		assertEquals("2025-2026学年第一学期期中考试", text(first, R.id.exam_name));
		assertEquals("2025-11-12 至 2025-11-13", text(first, R.id.exam_date));
		assertEquals("2025-2026学年第一学期月考", text(lv.getAdapter().getView(2, null, lv), R.id.exam_name));

		// Position 1 is the first exam, the midterm, whose id is 2.
		lv.performItemClick(first, 1, 1);
		Intent sheet = shadowOf(a).getNextStartedActivity();
		assertEquals("2", sheet.getStringExtra("e_id"));
		Activity h = Robolectric.buildActivity(HListActivity.class, sheet).setup().get();
		ListView rows = (ListView) h.findViewById(R.id.scroll_list);
		waitUntil(() -> rows.getAdapter() != null);
		View decor = h.getWindow().getDecorView();
		assertEquals("语文", text(decor, R.id.scroll_title_1));
		assertEquals("总分", text(decor, R.id.scroll_title_4));
		// This list has no pull header, so its count is the number of students.
		assertEquals(3, rows.getAdapter().getCount());
		// highest total first: 王小刚 82+92+81, class rank 1, grade rank 2 (赵小丽 of class 2 is first)
		String[] expected = { "王小刚 82 92 81 255 1 2", "李小红 85 88 80 253 2 3", "张小明 80 75 90 245 3 4" };
		// Name, three subjects, total, class rank, grade rank. The total is 82 + 92 + 81 = 255.
		int[] ids = { R.id.static_item, R.id.scroll_item_1, R.id.scroll_item_2, R.id.scroll_item_3, R.id.scroll_item_4,
				R.id.scroll_item_5, R.id.scroll_item_6 };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i], cells(rows.getAdapter().getView(i, null, rows), ids));
		}

		// ten subjects: the sheet shows nine, then the total and ranks under their titles
		Activity ten = Robolectric.buildActivity(HListActivity.class, new Intent(sheet).putExtra("e_id", "3")).setup().get();
		ListView tenRows = (ListView) ten.findViewById(R.id.scroll_list);
		waitUntil(() -> tenRows.getAdapter() != null);
		assertEquals("总分", text(ten.getWindow().getDecorView(), R.id.scroll_title_10));
		// scroll_item_9 is the ninth subject, 10 the total, 11 and 12 the class and grade ranks.
		assertEquals("张小明 89 855 1 1", cells(tenRows.getAdapter().getView(0, null, tenRows), R.id.static_item,
				R.id.scroll_item_9, R.id.scroll_item_10, R.id.scroll_item_11, R.id.scroll_item_12));

		// a refresh that brings no exams (the network is gone) leaves none to tap (a tap on a left row crashed)
		ConstantData.changeServerUrl("http://127.0.0.1:1/", "school", "SchoolService");
		ForumTest.pull(a.findViewById(R.id.refresh_item), true);
		waitUntil(() -> "数据获取失败!".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed refresh the old rows are dropped and only the header and footer remain.
		assertEquals(2, lv.getAdapter().getCount()); // the pull header and footer
	}

	@Test
	public void studentSeesScoresBySemester() {
		loginAs("s20250101");
		Activity a = Robolectric.buildActivity(StuScoreList.class).setup().get();
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.exam_expandList);
		waitUntil(() -> lv.getExpandableListAdapter() != null);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		assertEquals(2, ad.getGroupCount());
		assertEquals("2025-2026学年第一学期期中考试", text(ad.getGroupView(0, false, null, lv), R.id.exam_name));
		assertEquals(4, ad.getChildrenCount(0)); // header row + 3 subjects
		int[] ids = { R.id.subject, R.id.score, R.id.class_rank, R.id.grade_rank, R.id.max_score };
		// Child 2 of group 0 is the second subject, because child 0 is the header row.
		assertEquals("数学 75.0 3 4 95.0", cells(ad.getChildView(0, 2, false, null, lv), ids));
		assertEquals("语文 95.0 1 1 95.0", cells(ad.getChildView(1, 1, false, null, lv), ids));

		((Spinner) a.findViewById(R.id.exam_semester_sp)).setSelection(1);
		// Semester 1 has no exams, so only a toast is expected.
		waitUntil(() -> "暂无考试数据!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The texts of the row's views, separated by spaces. */
	static String cells(View row, int... ids) {
		StringBuilder got = new StringBuilder();
		for (int id : ids) {
			// The separator is written only before the second and later texts.
			got.append(got.length() == 0 ? "" : " ").append(text(row, id));
		}
		return got.toString();
	}
}
