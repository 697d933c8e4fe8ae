package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.AddAttendanceRecordActivity;
import com.ts.phone.activity.AttendanceListActivity;
import com.ts.phone.activity.SelectStuActivity;

public class AttendanceTest extends AppTestBase {

	static View bar(Activity a, int id) {
		return a.getActionBar().getCustomView().findViewById(id);
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Row i (0-based) of the list's adapter, header row skipped. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Activity a, int i) {
		// i + 1 skips the list's header row.
		return (Map<String, Object>) list(a).getAdapter().getItem(i + 1);
	}

	static int rows(Activity a) {
		ListView lv = list(a);
		// Subtracts the two non-data rows: an adapter count of 5 means 3 data rows.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - 2;
	}

	/** Ticks the listed students' rows in SelectStuActivity. */
	static void tick(SelectStuActivity select, String... names) {
		waitUntil(() -> rows(select) > 0);
		ListView lv = list(select);
		for (String name : names) {
			for (int i = 0; i < rows(select); i++) {
				if (name.equals(row(select, i).get("s_name"))) {
					// The clicked position is also offset by the header.
					lv.performItemClick(null, i + 1, i + 1);
				}
			}
		}
	}

	@Test
	public void teacherRecordsLatenessAndOnlyThatStudentSeesIt() {
		loginAs("t1001");
		AttendanceListActivity list = Robolectric.buildActivity(AttendanceListActivity.class).setup().get();
		// Waits until the add button shows for the teacher and the list has rows.
		waitUntil(() -> bar(list, R.id.addBtn).getVisibility() == View.VISIBLE && rows(list) > 0);
		bar(list, R.id.addBtn).performClick();
		SelectStuActivity select = Robolectric.buildActivity(SelectStuActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		tick(select, "李小红");
		bar(select, R.id.addBtn).performClick();
		AddAttendanceRecordActivity add = Robolectric.buildActivity(AddAttendanceRecordActivity.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		Spinner type = (Spinner) add.findViewById(R.id.sp_ar_type);
		waitUntil(() -> type.getAdapter() != null);
		type.setSelection(0); // 迟到
		((EditText) add.findViewById(R.id.remark_et)).setText("早读迟到十分钟");
		bar(add, R.id.addBtn).performClick();
		// Saving ends the add screen.
		waitUntil(add::isFinishing);

		// The list opened by the add screen is the one checked.
		AttendanceListActivity again = Robolectric.buildActivity(AttendanceListActivity.class,
				shadowOf(add).getNextStartedActivity()).setup().get();
		waitUntil(() -> rows(again) > 1);
		// The new record is expected in row 0.
		assertEquals("李小红", row(again, 0).get("s_name"));
		assertEquals("迟到", row(again, 0).get("at_name"));
		assertEquals("早读迟到十分钟", row(again, 0).get("remark"));
		assertEquals("王老师", row(again, 0).get("t_name"));

		// Only the ticked student should see the record.
		loginAs("s20250102");
		AttendanceListActivity own = Robolectric.buildActivity(AttendanceListActivity.class).setup().get();
		waitUntil(() -> rows(own) > 0);
		assertEquals("迟到", row(own, 0).get("at_name"));
		loginAs("s20250101");
		AttendanceListActivity other = Robolectric.buildActivity(AttendanceListActivity.class).setup().get();
		// An empty list never reaches rows > 0, so the test waits on view state instead.
		waitUntil(() -> list(other).getAdapter() != null && other.findViewById(R.id.rl).getVisibility() == View.GONE);
		assertEquals(0, rows(other));
	}
}
