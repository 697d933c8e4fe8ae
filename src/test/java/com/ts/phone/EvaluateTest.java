package com.ts.phone;

import static com.ts.phone.AttendanceTest.bar;
import static com.ts.phone.AttendanceTest.row;
import static com.ts.phone.AttendanceTest.rows;
import static com.ts.phone.AttendanceTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ts.phone.activity.AddClassPerActivity;
import com.ts.phone.activity.AddCommonAcActivity;
import com.ts.phone.activity.ClassPerListActivity;
import com.ts.phone.activity.CommonAcListActivity;
import com.ts.phone.activity.SelectStuActivity;

public class EvaluateTest extends AppTestBase {

	/** From a list screen (its add button shown once its drop-down loaded) to SelectStuActivity with these students ticked. */
	private static Intent selectStudents(Activity list, String... names) {
		// The add button shows only once the drop-down has loaded, so the click must wait for it.
		waitUntil(() -> bar(list, R.id.addBtn).getVisibility() == View.VISIBLE);
		bar(list, R.id.addBtn).performClick();
		SelectStuActivity select = Robolectric.buildActivity(SelectStuActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		tick(select, names);
		bar(select, R.id.addBtn).performClick();
		// The next started activity is the add screen, with the ticked students in its intent.
		return shadowOf(select).getNextStartedActivity();
	}

	@Test
	public void classAndDailyPerformance() {
		loginAs("t1001");
		ClassPerListActivity cpList = Robolectric.buildActivity(ClassPerListActivity.class).setup().get();
		AddClassPerActivity cp = Robolectric.buildActivity(AddClassPerActivity.class,
				selectStudents(cpList, "张小明", "李小红")).setup().get();
		((Spinner) cp.findViewById(R.id.sp_cp_type)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle(); // the listener hears it on layout
		((EditText) cp.findViewById(R.id.cp_detail)).setText("主动回答问题");
		bar(cp, R.id.addBtn).performClick();
		waitUntil(cp::isFinishing);
		// After saving, the add screen starts the list screen again, and that intent builds the
		// new list.
		ClassPerListActivity cpAgain = Robolectric.buildActivity(ClassPerListActivity.class,
				shadowOf(cp).getNextStartedActivity()).setup().get();
		waitUntil(() -> rows(cpAgain) > 1);
		// The new entry is row 0, and type position 1 is 鼓励.
		assertEquals("鼓励", row(cpAgain, 0).get("cp_name"));
		assertEquals("张小明,李小红", row(cpAgain, 0).get("s_names"));
		assertEquals("主动回答问题", row(cpAgain, 0).get("cp_detail"));

		CommonAcListActivity caList = Robolectric.buildActivity(CommonAcListActivity.class).setup().get();
		AddCommonAcActivity ca = Robolectric.buildActivity(AddCommonAcActivity.class,
				selectStudents(caList, "王小刚")).setup().get();
		Spinner indicator = (Spinner) ca.findViewById(R.id.sp_ca_type);
		waitUntil(() -> indicator.getAdapter() != null);
		indicator.setSelection(0); // 纪律
		((RadioButton) ca.findViewById(R.id.radio_reducescore)).setChecked(true);
		((EditText) ca.findViewById(R.id.ca_content)).setText("上课讲话");
		bar(ca, R.id.addBtn).performClick();
		waitUntil(ca::isFinishing);
		CommonAcListActivity caAgain = Robolectric.buildActivity(CommonAcListActivity.class,
				shadowOf(ca).getNextStartedActivity()).setup().get();
		waitUntil(() -> rows(caAgain) > 1);
		assertEquals("纪律", row(caAgain, 0).get("cai_name"));
		assertEquals("王小刚", row(caAgain, 0).get("s_names"));
		assertEquals("上课讲话", row(caAgain, 0).get("ca_content"));

		// A student sees only their own entries, one course at a time.
		loginAs("s20250102");
		ClassPerListActivity own = Robolectric.buildActivity(ClassPerListActivity.class).setup().get();
		TextView course = (TextView) bar(own, R.id.select_tv);
		waitUntil(() -> course.length() > 0); // courses loaded, the first (语文) shown
		course.performClick();
		// The course picker opens as a popup window, and its list is found in the latest one.
		ListView courses = (ListView) shadowOf(own.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup2);
		for (int i = 0; i < courses.getAdapter().getCount(); i++) {
			if ("数学".equals(((Map<?, ?>) courses.getAdapter().getItem(i)).get("gcc_name"))) {
				courses.performItemClick(null, i, i);
			}
		}
		// The label changes at once, while the rows for 数学 load afterwards.
		assertEquals("数学", course.getText().toString());
		waitUntil(() -> rows(own) > 0);
		assertEquals("鼓励", row(own, 0).get("cp_name"));
		// This student has one 鼓励 entry in 数学.
		assertEquals(1, rows(own));
	}

	@Test
	public void savingWithoutStudentsIsRefused() {
		loginAs("t1001");
		ClassPerListActivity cpList = Robolectric.buildActivity(ClassPerListActivity.class).setup().get();
		// No student is ticked.
		AddClassPerActivity cp = Robolectric.buildActivity(AddClassPerActivity.class, selectStudents(cpList)).setup().get();
		((EditText) cp.findViewById(R.id.cp_detail)).setText("主动回答问题");
		bar(cp, R.id.addBtn).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The refusal shows as the general send-failure toast, and the screen stays open.
		assertEquals("发送失败，请检查网络！", ShadowToast.getTextOfLatestToast());
		assertFalse(cp.isFinishing());
	}
}
