package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import com.ts.phone.activity.AddAnswer;
import com.ts.phone.activity.AskQuestionActivity;
import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.QuestionDetail;
import com.ts.phone.util.ConstantData;

/** Online Q&A: ask with a picture, answer as the teacher, rate the answer. */
public class QaTest extends PhotoPicking {
	private static final String TITLE = "三角形内角和为什么是180度";

	private ListViewActivity openList() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("fragment_name", "QUESTION");
		// fragment_name QUESTION makes ListViewActivity show the questions.
		return Robolectric.buildActivity(ListViewActivity.class, i).setup().get();
	}

	@Test
	public void askAnswerAndRate() throws Exception {
		String png = writePng("q.png");
		loginAs("s20250101");
		ListViewActivity list = openList();
		ListView lv = rows(list);
		// Greater than 0, since position 0 is the pull-to-refresh header.
		waitUntil(() -> find(lv, "qid", "1") > 0);
		list.findViewById(R.id.askQuestion).performClick();
		Intent askIntent = shadowOf(list).getNextStartedActivity();
		AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, askIntent).setup().get();
		((Spinner) ask.findViewById(R.id.sp_question_type)).setSelection(1); // 初中
		// Picking a type refills the subject spinner, and that must finish before a subject is
		// chosen.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) ask.findViewById(R.id.sp_question_subject)).setSelection(1); // 初中数学
		((EditText) ask.findViewById(R.id.content)).setText("量角器量出来总是差一点");
		ask.findViewById(R.id.send_question).performClick();
		// An empty title is refused before anything is sent.
		assertEquals("标题不得为空", ShadowToast.getTextOfLatestToast());

		((EditText) ask.findViewById(R.id.title)).setText(TITLE);
		((GridView) ask.findViewById(R.id.add_images)).performItemClick(null, 0, 0);
		// Tapping position 0 of add_images opens the popup with the photo buttons.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_pick_photo).performClick();
		pickPhoto(ask, png);
		ask.findViewById(R.id.send_question).performClick();
		// The ask screen finishes only after the question is sent.
		waitUntil(ask::isFinishing);
		shadowOf(list).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
		waitUntil(() -> find(lv, "qtitle", TITLE) > 0);
		// The server stores the picture under upload/.
		assertTrue(row(lv, "qtitle", TITLE).get("qpic").toString().startsWith("upload/"));
		list.getActionBar().getCustomView().findViewById(R.id.my_question).performClick();
		// 我的 shows only this student's questions: qid 1 leaves and the new one stays.
		waitUntil(() -> find(lv, "qid", "1") < 0 && find(lv, "qtitle", TITLE) > 0);

		// the teacher on duty for 初中数学 answers it
		loginAs("t1001");
		ListViewActivity duty = openList();
		ListView dv = rows(duty);
		waitUntil(() -> find(dv, "qtitle", TITLE) > 0);
		dv.performItemClick(null, find(dv, "qtitle", TITLE), 0);
		Intent detailIntent = shadowOf(duty).getNextStartedActivity();
		QuestionDetail detail = Robolectric.buildActivity(QuestionDetail.class, detailIntent).setup().get();
		detail.findViewById(R.id.question_add_answer).performClick();
		AddAnswer answer = Robolectric.buildActivity(AddAnswer.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) answer.findViewById(R.id.answer_add_content)).setText("三角形三个角拼起来是一个平角");
		answer.getActionBar().getCustomView().findViewById(R.id.add_button).performClick();
		waitUntil(answer::isFinishing);

		// the student reads the answer and rates it once
		loginAs("s20250101");
		View item = answerRow(detailIntent);
		assertEquals("王老师", ((TextView) item.findViewById(R.id.answer_name)).getText().toString());
		// Port 1 on loopback refuses the connection, so rating fails.
		ConstantData.changeServerUrl("http://127.0.0.1:1/", "school", "SchoolService"); // the network is gone
		item.findViewById(R.id.good).performClick();
		waitUntil(() -> "评价失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
		// Restores the server, so the next rating goes through.
		ConstantData.changeServerUrl(server.baseUrl(), "school", "SchoolService");
		item.findViewById(R.id.very_good).performClick();
		waitUntil(() -> "评价完成".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh detail still knows the answer was rated. The refusal is immediate, with no
		// request sent.
		answerRow(detailIntent).findViewById(R.id.good).performClick();
		assertEquals("您已评价过!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answerRowReusedForAnotherAnswerShowsThatAnswer() {
		loginAs("s20250101");
		ListViewActivity list = openList();
		ListView lv = rows(list);
		waitUntil(() -> find(lv, "qid", "1") > 0);
		lv.performItemClick(null, find(lv, "qid", "1"), 0);
		QuestionDetail d = Robolectric.buildActivity(QuestionDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView answers = d.findViewById(R.id.answers);
		waitUntil(() -> answers.getAdapter() != null && answers.getAdapter().getCount() == 3);
		// the row of the parent's answer (no duty, picture or photo) scrolled to the teacher's on duty and back
		View row = answers.getAdapter().getView(2, null, answers);
		ImageView photo = row.findViewById(R.id.answer_photo);
		Drawable.ConstantState face = photo.getDrawable().getConstantState();
		answers.getAdapter().getView(1, row, answers);
		assertEquals(View.VISIBLE, row.findViewById(R.id.isOnduty).getVisibility());
		GridView pictures = row.findViewById(R.id.answer_extra_photo);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		assertEquals(1, pictures.getAdapter().getCount());
		// The teacher's photo loads asynchronously.
		waitUntil(() -> photo.getDrawable().getConstantState() != face); // the teacher's photo
		answers.getAdapter().getView(2, row, answers);
		// Reused for the parent's answer, the row must go back to the same default picture and
		// hide the pictures grid.
		assertEquals(face, photo.getDrawable().getConstantState());
		assertEquals(View.GONE, pictures.getVisibility());
	}

	/** Queues a task where the app's loads run (AsyncTask's serial queue) that waits for the gate; returns a latch opened when it is reached. */
	static CountDownLatch hold(CountDownLatch gate) {
		CountDownLatch reached = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so a waiting task holds everything queued after
		// it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			// Counted down before waiting, so the caller learns that every task queued earlier has
			// finished.
			reached.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return reached;
	}

	private static void choose(ListViewActivity list, int filter, int position) {
		list.findViewById(filter).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.simple_listview)).performItemClick(null, position, 0);
	}

	@Test
	public void switchesListsAndFiltersWhileTheyLoad() throws Exception {
		loginAs("s20250102"); // asked question 1
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		// Blocks the queue, so the list's first loads wait.
		hold(first);
		ListViewActivity list = openList(); // its loads wait behind the hold
		ListView lv = rows(list);
		// Queued after the list's loads, so reaching it means they have run.
		CountDownLatch answered = hold(second);
		first.countDown();
		answered.await(); // the list of all questions has answered, not shown yet
		list.getActionBar().getCustomView().findViewById(R.id.my_question).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // that earlier answer arrives
		second.countDown();
		// An open gate: awaiting it means everything queued before, the 我的 load included, has run.
		hold(new CountDownLatch(0)).await(); // 我的 has answered
		shadowOf(Looper.getMainLooper()).idle();
		// qid 1 is this student's own question, so 我的 shows it after the stale reply.
		assertTrue(find(lv, "qid", "1") > 0);

		list.getActionBar().getCustomView().findViewById(R.id.all_question).performClick();
		choose(list, R.id.question_type, 1); // 初中
		choose(list, R.id.question_subject, 1); // 初中数学
		choose(list, R.id.question_type, 2); // 高中, any subject
		// A 高中 question shows only if changing the type dropped the 初中 subject filter.
		waitUntil(() -> find(lv, "qtitle", "抛物线的焦点怎么求？") > 0);
	}

	@Test
	public void aTakenPhotoGoesToTheCropperWithLeaveToReadAndWriteIt() {
		loginAs("s20250101");
		ListViewActivity list = openList();
		waitUntil(() -> find(rows(list), "qid", "1") > 0);
		list.findViewById(R.id.askQuestion).performClick();
		AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		((GridView) ask.findViewById(R.id.add_images)).performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_take_photo).performClick();
		// The camera's result carries no data.
		shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivity(), Activity.RESULT_OK, null); // the photo taken
		Intent crop = shadowOf(ask).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		// Masked, so other flags on the crop intent do not matter.
		assertEquals(readWrite, crop.getFlags() & readWrite);
	}

	/** Opens the question's detail and returns the view of its first answer. */
	private View answerRow(Intent detailIntent) {
		QuestionDetail d = Robolectric.buildActivity(QuestionDetail.class, detailIntent).setup().get();
		ListView answers = d.findViewById(R.id.answers);
		waitUntil(() -> answers.getAdapter() != null && answers.getAdapter().getCount() == 2);
		return answers.getAdapter().getView(1, null, answers);
	}
}
