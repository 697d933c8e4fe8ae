package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ts.phone.activity.AddHomeworkActivity;
import com.ts.phone.activity.PublishWorkActivity;
import com.ts.phone.activity.TeaHomeworkListActivity;
import com.ts.phone.activity.WorkHandcaseActivity;
import com.ts.phone.util.SoapUtils;

/** Homework, teacher side: add with a picture, publish to a class, record a hand-in. */
public class TeaHomeworkTest extends PhotoPicking {
	/**
	 * Rows are found by this title, so it must not clash with seeded homework.
	 */
	private static final String TITLE = "预习第三章 一元一次方程";

	/** Clicks an entry of the action sheet (AlertView) on screen. */
	private static void sheet(int position) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, position, position);
	}

	@Test
	public void addPublishAndRecordHandIn() throws Exception {
		String png = writePng("w.png");
		loginAs("t1001");
		TeaHomeworkListActivity list = Robolectric.buildActivity(TeaHomeworkListActivity.class).setup().get();
		ListView lv = rows(list);
		list.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		Intent addIntent = shadowOf(list).getNextStartedActivity();
		AddHomeworkActivity add = Robolectric.buildActivity(AddHomeworkActivity.class, addIntent).setup().get();
		Spinner grade = add.findViewById(R.id.sp_homework_grade);
		waitUntil(() -> grade.getAdapter() != null);
		View save = add.getActionBar().getCustomView().findViewById(R.id.addBtn);
		((EditText) add.findViewById(R.id.content)).setText("阅读课本第三章并完成课后思考题");
		// Saving with content but no title is refused with a toast, and the screen stays open.
		save.performClick();
		assertEquals("标题不得为空", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.hw_title)).setText(TITLE);
		((GridView) add.findViewById(R.id.add_images)).performItemClick(null, 0, 0);
		sheet(1); // 从相册选择
		pickPhoto(add, png);
		save.performClick();
		waitUntil(add::isFinishing);
		// The list hears the result by hand and reloads, which brings in the new row.
		shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitUntil(() -> find(lv, "w_name", TITLE) > 0);
		// "1" when added, "2" once published (checked below).
		assertEquals("1", row(lv, "w_name", TITLE).get("isFlag").toString());

		// publish it to 七年级1班: refused without a class
		lv.performItemClick(null, find(lv, "w_name", TITLE), 0);
		sheet(0); // 发布
		Intent pubIntent = shadowOf(list).getNextStartedActivity();
		PublishWorkActivity pub = Robolectric.buildActivity(PublishWorkActivity.class, pubIntent).setup().get();
		GridView classes = pub.findViewById(R.id.myclasstab_grid);
		// Both of the teacher's classes must be loaded before a choice can be made.
		waitUntil(() -> classes.getAdapter().getCount() == 2);
		View publish = pub.getActionBar().getCustomView().findViewById(R.id.addBtn);
		publish.performClick();
		assertEquals("请选择要发布的班级！", ShadowToast.getTextOfLatestToast());
		((CheckBox) classes.getAdapter().getView(0, null, classes)).setChecked(true);
		publish.performClick();
		waitUntil(pub::isFinishing);
		// Only the result code counts here, so no data is passed.
		shadowOf(list).receiveResult(pubIntent, shadowOf(pub).getResultCode(), null);
		waitUntil(() -> find(lv, "w_name", TITLE) > 0 && "2".equals(row(lv, "w_name", TITLE).get("isFlag").toString()));
		assertEquals("1班", row(lv, "w_name", TITLE).get("cl_name"));
		// the class sees it (preview of 语文, the first subject) with its picture
		assertTrue(new SoapUtils().get("getStuWorks", 0, "101", 2001, 1, 0, 20).get(0).get("w_attach").toString()
				.startsWith("upload/"));

		// mark 张小明 as handed in
		lv.performItemClick(null, find(lv, "w_name", TITLE), 0);
		sheet(2); // 编辑上交情况
		Intent handIntent = shadowOf(list).getNextStartedActivity();
		WorkHandcaseActivity hand = Robolectric.buildActivity(WorkHandcaseActivity.class, handIntent).setup().get();
		ListView sv = rows(hand);
		waitUntil(() -> find(sv, "s_name", "张小明") > 0);
		View edit = hand.getActionBar().getCustomView().findViewById(R.id.addBtn);
		// The first tap switches the list to editing, the row tap marks the student, and the
		// second tap saves and closes.
		edit.performClick();
		sv.performItemClick(null, find(sv, "s_name", "张小明"), 0);
		edit.performClick();
		waitUntil(hand::isFinishing);

		// Built again from the same intent, so the statuses come from the server, not from the
		// closed screen.
		hand = Robolectric.buildActivity(WorkHandcaseActivity.class, handIntent).setup().get();
		ListView again = rows(hand);
		waitUntil(() -> find(again, "s_name", "张小明") > 0);
		assertEquals("1", row(again, "s_name", "张小明").get("ha_status").toString());
		assertEquals("0", row(again, "s_name", "李小红").get("ha_status").toString());
		assertTrue(find(again, "s_name", "赵小丽") < 0);

		// a search without a match empties the list (its rows were left, and a tap on one crashed)
		ShadowToast.reset();
		((EditText) hand.findViewById(R.id.search_user_edit)).setText("钱");
		hand.findViewById(R.id.confirm_search_user).performClick();
		waitUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		// The same ListView is checked: the old rows must be gone, not only hidden behind the
		// toast.
		assertTrue(find(again, "s_name", "张小明") < 0);
	}
}
