package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ts.phone.activity.ClassSchedule;

/** Class schedule: a class's week for its students, the teacher's classes and own week. */
public class ScheduleTest extends AppTestBase {

	private ClassSchedule open(String login, Intent intent) {
		loginAs(login);
		ClassSchedule a = Robolectric.buildActivity(ClassSchedule.class, intent).setup().get();
		TableLayout week = a.findViewById(R.id.clashedule_course);
		// The table gets four rows, one per period, once the week has loaded.
		waitUntil(() -> week.getChildCount() == 4);
		return a;
	}

	/** The cell of a period (1..4) and day (1 Monday .. 7 Sunday). */
	private static LinearLayout cell(ClassSchedule a, int period, int day) {
		TableLayout week = a.findViewById(R.id.clashedule_course);
		// Column 0 holds the period label, so the day number is used directly as the column index.
		return (LinearLayout) ((TableRow) week.getChildAt(period - 1)).getChildAt(day);
	}

	/** Texts of a cell: course, then teacher when there is one. */
	private static String text(ClassSchedule a, int period, int day) {
		TableLayout week = a.findViewById(R.id.clashedule_course);
		// While the table has fewer rows than the period, an empty layout gives "". This lets
		// waitUntil keep polling instead of failing on a missing row.
		LinearLayout c = week.getChildCount() < period ? new LinearLayout(a) : cell(a, period, day);
		String s = "";
		for (int i = 0; i < c.getChildCount(); i++) {
			// A cell with both views gives "course teacher"; an empty cell gives "".
			s += (i > 0 ? " " : "") + ((TextView) c.getChildAt(i)).getText();
		}
		return s;
	}

	@Test
	public void studentSeesTheClassWeek() {
		ClassSchedule a = open("s20250101", new Intent());
		assertEquals("第1节", ((TextView) cell(a, 1, 0).getChildAt(0)).getText().toString());
		assertEquals("语文(301室) 李老师", text(a, 1, 1));
		assertEquals("数学(301室) 王老师", text(a, 3, 3));
		assertEquals("英语(301室) 陈老师", text(a, 2, 2));
		assertEquals("", text(a, 3, 2));
		assertEquals("", text(a, 1, 7));

		Locale locale = Locale.getDefault();
		// This locale starts the week on Monday, so columns 6 and 7 must be Saturday and Sunday.
		Locale.setDefault(Locale.FRANCE); // a week that starts on Monday
		try {
			TableRow dates = (TableRow) ((TableLayout) open("s20250101", new Intent()).findViewById(R.id.clssch_content)).getChildAt(0);
			IntUnaryOperator day = i -> Integer.parseInt(((TextView) ((LinearLayout) dates.getChildAt(i)).getChildAt(0)).getText()
					.toString().replace("日", ""));
			int sat = day.applyAsInt(6), sun = day.applyAsInt(7);
			// Across a month end Sunday can be 1 after a Saturday of 28 or later.
			assertTrue(sat + "日, " + sun + "日", sun == sat + 1 || sun == 1 && sat >= 28); // Sunday follows Saturday
		} finally {
			// The default locale is restored so other tests see the original one.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void teacherChoosesAClassAndSeesOwnWeek() {
		// With type 1 the teacher first sees a class's week.
		ClassSchedule a = open("t1001", new Intent().putExtra("type", 1));
		assertEquals("语文(301室) 李老师", text(a, 1, 1));
		a.findViewById(R.id.select_tv).performClick();
		ListView classes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup2);
		// Position 1 of the popup list picks the other class.
		classes.performItemClick(null, 1, 1);
		waitUntil(() -> text(a, 1, 1).equals("数学(302室) 王老师"));
		// The new class's week replaces the old one instead of being merged with it.
		assertEquals("", text(a, 2, 1));

		cell(a, 1, 1).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list) != null);
		ListView info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		// Items 1 and 2 of the dialog list hold the teacher and the textbook.
		assertEquals("{content=授课教师:王老师}", info.getAdapter().getItem(1).toString());
		assertEquals("{content=课本:数学七年级上册}", info.getAdapter().getItem(2).toString());

		// With type 0 the teacher sees their own lessons, each prefixed with the class.
		ClassSchedule own = open("t1001", new Intent().putExtra("type", 0));
		assertEquals("2班数学(302室)", text(own, 1, 1));
		assertEquals("1班数学(301室)", text(own, 2, 1));
		assertEquals("1班数学(301室)", text(own, 1, 2));
		assertEquals("", text(own, 1, 3));
	}
}
