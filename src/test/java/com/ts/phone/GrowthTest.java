package com.ts.phone;

import static com.ts.phone.AttendanceTest.bar;
import static com.ts.phone.AttendanceTest.list;
import static com.ts.phone.AttendanceTest.rows;
import static com.ts.phone.AttendanceTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ts.phone.activity.AddStuGrowthActivity;
import com.ts.phone.activity.SelectStuActivity;
import com.ts.phone.activity.StuGrowDetail;
import com.ts.phone.activity.StuGrowInfo;
import com.ts.phone.activity.WebActivity;

public class GrowthTest extends AppTestBase {

	/** The class picker's extras (HomeListAdapter / MainFragment classTabItemClick) for class 七年级1班. */
	private static Intent fromClassPicker(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("cs_id", "1").putExtra("cl_id", "101")
				.putExtra("cl_name", "1班");
	}

	/** "teacher|comment" of each row StuGrowDetail shows (its adapter hands out no items: read its views). */
	private static String shown(Activity detail) {
		ListView lv = list(detail);
		StringBuilder b = new StringBuilder();
		// Skips position 0 (header) and the last position (footer). A missing adapter yields "".
		for (int i = 1; lv.getAdapter() != null && i < lv.getAdapter().getCount() - 1; i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			LinearLayout comment = (LinearLayout) v.findViewById(R.id.stugrow_comment);
			b.append(((TextView) v.findViewById(R.id.stugrow_tea)).getText()).append('|')
					.append(((TextView) comment.getChildAt(0)).getText()).append(';');
		}
		return b.toString();
	}

	private static void choose(Spinner sp, String item) {
		// If the item is never found, nothing is selected and the method returns quietly. The
		// caller's next wait is what fails.
		waitUntil(() -> sp.getAdapter() != null && sp.getAdapter().getCount() > 1);
		for (int i = 0; i < sp.getAdapter().getCount(); i++) {
			if (item.equals(sp.getAdapter().getItem(i))) {
				sp.setSelection(i, false); // as a tap: the listener hears it once, on layout
				waitUntil(() -> true);
				return;
			}
		}
	}

	/** StuGrowInfo: taps the student, then the entry of the type menu; returns the screen started. */
	private static Intent openType(StuGrowInfo info, int student, String type) {
		GridView grid = (GridView) info.findViewById(R.id.stugrow_content);
		waitUntil(() -> grid.getAdapter() != null);
		// Position and id are both the student's index in the grid. Index 0 is 张小明, as the archive
		// URL below shows.
		grid.performItemClick(grid, student, student);
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Items are matched on their toString containing "sgname=" plus the type, and every
			// match is clicked, not just the first.
			if (menu.getAdapter().getItem(i).toString().contains("sgname=" + type)) {
				menu.performItemClick(null, i, i);
			}
		}
		// Null if no menu entry matched.
		return shadowOf(info).getNextStartedActivity();
	}

	@Test
	public void teacherCommentsTwoStudentsAndTheStudentReadsIt() {
		loginAs("t1001");
		SelectStuActivity select = Robolectric.buildActivity(SelectStuActivity.class,
				fromClassPicker(SelectStuActivity.class).putExtra("goActivityType", 1)).setup().get();
		tick(select, "张小明", "李小红");
		((EditText) select.findViewById(R.id.search_user_edit)).setText("钱"); // no such student
		select.findViewById(R.id.confirm_search_user).performClick();
		waitUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(select)); // its rows were left, and a tap on one crashed
		bar(select, R.id.addBtn).performClick();
		AddStuGrowthActivity add = Robolectric.buildActivity(AddStuGrowthActivity.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		Spinner two = (Spinner) add.findViewById(R.id.sp_type_two);
		waitUntil(() -> two.getAdapter() != null); // the first type's second-level types
		choose((Spinner) add.findViewById(R.id.sp_type_one), "学业水平");
		// Waits for the second spinner to reload for the new first-level choice. Its first item
		// becomes 课堂学习.
		waitUntil(() -> two.getAdapter() != null && "课堂学习".equals(two.getAdapter().getItem(0)));
		choose(two, "作业完成");
		((EditText) add.findViewById(R.id.comment_et)).setText("按时完成作业，书写工整");
		bar(add, R.id.addBtn).performClick();
		waitUntil(add::isFinishing);

		StuGrowInfo info = Robolectric.buildActivity(StuGrowInfo.class, fromClassPicker(StuGrowInfo.class)).setup().get();
		StuGrowDetail detail = Robolectric.buildActivity(StuGrowDetail.class, openType(info, 0, "作业完成")).setup().get();
		waitUntil(() -> !shown(detail).isEmpty());
		assertEquals("评价教师:王老师|评价内容:按时完成作业，书写工整;", shown(detail));
		Intent doc = openType(info, 0, "学期档案");
		assertEquals(WebActivity.class.getName(), doc.getComponent().getClassName());
		assertTrue(doc.getStringExtra("url").contains("getStuDocument?s_myid=2001&s_name=张小明"));

		loginAs("s20250101");
		StuGrowDetail own = Robolectric.buildActivity(StuGrowDetail.class).setup().get();
		// split drops the trailing ";", so two rows give length 2.
		waitUntil(() -> shown(own).split(";").length == 2); // all types: this comment and an older one
		choose((Spinner) own.findViewById(R.id.sp_type_one), "学业水平");
		choose((Spinner) own.findViewById(R.id.sp_type_two), "作业完成");
		// "".split(";") has length 1, so the isEmpty check is what tells one row from none.
		waitUntil(() -> shown(own).split(";").length == 1 && !shown(own).isEmpty());
		assertEquals("评价教师:王老师|评价内容:按时完成作业，书写工整;", shown(own));
		Spinner ownTwo = (Spinner) own.findViewById(R.id.sp_type_two);
		choose((Spinner) own.findViewById(R.id.sp_type_one), "艺术素养"); // no second-level types: no comments either
		waitUntil(() -> ownTwo.getAdapter().getCount() == 0);
		assertEquals("", shown(own));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a load, if one is asked, answers at once
		ForumTest.pull(own.findViewById(R.id.pull_refresh_list), true); // nor does a refresh bring back the last type's
		// Puts back the default executor, so later loads run asynchronously again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitUntil(() -> true);
		assertEquals("", shown(own));
		choose((Spinner) own.findViewById(R.id.sp_type_one), "学业水平");
		choose(ownTwo, "课堂学习"); // none of this type: the list empties
		waitUntil(() -> shown(own).isEmpty());
	}

	@Test
	public void commentWithoutTypeIsRefused() {
		loginAs("t1001");
		Intent intent = new Intent().putExtra("s_myids", "2001;").putExtra("cs_id", "1");
		AddStuGrowthActivity add = Robolectric.buildActivity(AddStuGrowthActivity.class, intent).setup().get();
		((EditText) add.findViewById(R.id.comment_et)).setText("按时完成作业");
		bar(add, R.id.addBtn).performClick(); // no second-level type chosen yet
		assertEquals("请选择评语类型！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondLevelTypesFollowTheLastFirstLevelChoice() throws Exception {
		loginAs("t1001");
		Intent intent = new Intent().putExtra("s_myids", "2001;").putExtra("cs_id", "1");
		AddStuGrowthActivity add = Robolectric.buildActivity(AddStuGrowthActivity.class, intent).setup().get();
		Spinner one = (Spinner) add.findViewById(R.id.sp_type_one), two = (Spinner) add.findViewById(R.id.sp_type_two);
		waitUntil(() -> two.getAdapter() != null);
		List<Runnable> loads = new ArrayList<>();
		// Each choice's load is held back in the list instead of running.
		ShadowPausedAsyncTask.overrideExecutor(loads::add); // a slow network: the two choices' loads run at once
		choose(one, "学业水平");
		choose(one, "身心健康");
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Each thread is joined before the next one starts, so the replies arrive strictly in
		// reverse order. 学业水平's reply lands after 身心健康's.
		for (int i = loads.size() - 1; i >= 0; i--) { // the earlier choice's reply comes last
			Thread t = new Thread(loads.get(i));
			t.start();
			t.join();
		}
		// 体育锻炼 staying selected shows that the stale reply for the earlier choice was ignored.
		waitUntil(() -> "体育锻炼".equals(two.getSelectedItem()));
		assertEquals(1, two.getAdapter().getCount());

		choose(one, "艺术素养"); // no second-level types
		waitUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		// An empty second-level list must still block the save, as the toast below checks.
		assertEquals(0, two.getAdapter().getCount());
		((EditText) add.findViewById(R.id.comment_et)).setText("乐于参加合唱");
		bar(add, R.id.addBtn).performClick();
		assertEquals("请选择评语类型！", ShadowToast.getTextOfLatestToast());
	}
}
