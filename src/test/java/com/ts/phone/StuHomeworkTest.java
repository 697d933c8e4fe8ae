package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ts.phone.activity.HandWork;
import com.ts.phone.activity.StuWorkDetailActivity;
import com.ts.phone.activity.StuWorkListActivity;

/** Homework, student side: list, hand in before the end time, refused after it. */
public class StuHomeworkTest extends PhotoPicking {
	/**
	 * OPEN must still take hand-ins and CLOSED must be past its end time. Rows are found by these
	 * titles, so they must match the list's w_name values exactly.
	 */
	private static final String OPEN = "有理数加减法练习", CLOSED = "正数和负数";

	/**
	 * Taps the row whose w_name is the title, then builds the detail screen from the intent the
	 * list started. The title must already be loaded, or find gives no usable position.
	 */
	private static StuWorkDetailActivity open(StuWorkListActivity list, ListView lv, String title) {
		lv.performItemClick(null, find(lv, "w_name", title), 0);
		return Robolectric.buildActivity(StuWorkDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void handInBeforeTheEndTime() throws Exception {
		String png = writePng("a.png");
		loginAs("s20250101");
		ActivityController<StuWorkListActivity> c = Robolectric.buildActivity(StuWorkListActivity.class).setup();
		StuWorkListActivity list = c.get();
		Spinner course = list.findViewById(R.id.my_subject_sp);
		// the first course's list loads once the courses are in (rl shows while a list loads)
		waitUntil(() -> course.getAdapter() != null && list.findViewById(R.id.rl).getVisibility() == View.GONE);
		for (int i = 0; i < course.getAdapter().getCount(); i++) {
			if ("数学".equals(course.getAdapter().getItem(i))) {
				course.setSelection(i, false); // as a tap: the listener hears it once, on layout
				// One pass of the looper so the selection's layout and the new load begin. Without
				// it, the next wait could see rl still GONE from the first load and go on before
				// the list for this course is asked for.
				waitUntil(() -> true);
				waitUntil(() -> list.findViewById(R.id.rl).getVisibility() == View.GONE);
			}
		}
		list.getActionBar().getCustomView().findViewById(R.id.homework_btn).performClick();
		ListView lv = rows(list);
		waitUntil(() -> find(lv, "w_name", OPEN) > 0 && find(lv, "w_name", CLOSED) > 0);
		assertEquals("作业情况：未提交", row(lv, "w_name", OPEN).get("answerInfo"));

		StuWorkDetailActivity detail = open(list, lv, OPEN);
		detail.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		// Kept, because the hand-in's result is handed back to detail with this same intent.
		Intent handIntent = shadowOf(detail).getNextStartedActivity();
		HandWork hand = Robolectric.buildActivity(HandWork.class, handIntent).setup().get();
		((GridView) hand.findViewById(R.id.add_images)).performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_take_photo).performClick(); // the camera opens
		Intent camera = shadowOf(hand).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(hand).receiveResult(camera, Activity.RESULT_OK, null); // a photo taken goes to the cropper, not cropped
		int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		// The cropper needs both read and write grants on the photo's URI. Only those two bits are
		// compared, so other flags may be set too.
		assertEquals(readWrite, shadowOf(hand).getNextStartedActivity().getFlags() & readWrite);
		((GridView) hand.findViewById(R.id.add_images)).performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_pick_photo).performClick();
		pickPhoto(hand, png);
		hand.getActionBar().getCustomView().findViewById(R.id.add_button).performClick();
		waitUntil(hand::isFinishing);
		assertEquals(StuWorkDetailActivity.RESULT_ADD_ANSWER, shadowOf(hand).getResultCode());
		// Activities built apart are not linked, so the result is passed on by hand, with the code
		// and data the hand-in set.
		shadowOf(detail).receiveResult(handIntent, StuWorkDetailActivity.RESULT_ADD_ANSWER, shadowOf(hand).getResultIntent());
		GridView answer = detail.findViewById(R.id.stu_answer_image);
		assertEquals(View.VISIBLE, answer.getVisibility());
		// Shown only once the picture has been uploaded and the answer holds the server path.
		assertTrue(answer.getAdapter().getItem(0).toString().contains("/upload/"));

		// Going back to the list pauses and resumes it, and resuming reloads the rows.
		c.pause().resume(); // back on the list, which reloads
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1); // laid out anew while it loads
		waitUntil(() -> find(lv, "w_name", OPEN) > 0 && "作业情况：已提交".equals(row(lv, "w_name", OPEN).get("answerInfo")));

		StuWorkDetailActivity closed = open(list, lv, CLOSED);
		// A closed homework still opens and shows its details. Only handing in is refused.
		assertEquals(0, ((GridView) closed.findViewById(R.id.w_image)).getAdapter().getCount()); // no attachments
		closed.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		assertEquals("作业已过截止日期，不能提交!", ShadowToast.getTextOfLatestToast());
		// Refused before the hand-in screen would start.
		assertNull(shadowOf(closed).getNextStartedActivity());
	}
}
