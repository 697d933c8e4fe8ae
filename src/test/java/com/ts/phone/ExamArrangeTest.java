package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.ClassExamArrgActivity;
import com.ts.phone.activity.StuExamArrangeActivity;
import com.ts.phone.activity.TeaInvigilateActivity;
import com.ts.phone.activity.WebActivity;
import com.ts.phone.impl.WebAppInterface;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

/** Exam arrangement: a student's room and timetable, a teacher's invigilation and summary, a class's rooms. */
public class ExamArrangeTest extends AppTestBase {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list's own rows (without the pull-to-refresh header and footer), once loaded. */
	static ListAdapter rows(Activity a) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> a.findViewById(R.id.rl).getVisibility() == View.GONE);
		// Unwrapping drops the header and footer from count and positions, so two timetable rows
		// count 2, not 4.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** e_id of the only exam the picker of the home screen offers (op as MainFragment calls it). */
	static Intent picked(Class<?> screen, String op, Object second) {
		User u = MyApplication.getInstance().getUserInfo();
		// The server is asked the same way as the home screen's picker. Exactly one exam must come
		// back, so its e_id is the only choice.
		List<Map<String, Object>> exams = new SoapUtils().get(op, u.getCampusID(), second, u.getUserMyId());
		assertEquals(1, exams.size());
		// e_id arrives as a SOAP value and is converted with getSoapInt.
		return new Intent(MyApplication.getInstance(), screen).putExtra("e_id", FormatUtils.getSoapInt(exams.get(0).get("e_id")));
	}

	@Test
	public void studentSeesRoomSeatAndTimetable() {
		loginAs("s20250101");
		Intent intent = picked(StuExamArrangeActivity.class, "getStuArrangedExam", MyApplication.getInstance().getUserInfo().getCl_id());
		Activity a = Robolectric.buildActivity(StuExamArrangeActivity.class, intent).setup().get();
		ListAdapter times = rows(a);
		// Label and value are joined in one text, as 考场 followed by 第1考场.
		assertEquals("考场第1考场", text(a.getWindow().getDecorView(), R.id.exam_room));
		assertEquals("座位号01", text(a.getWindow().getDecorView(), R.id.exam_seat_number));
		assertEquals("考试地点教学楼101", text(a.getWindow().getDecorView(), R.id.exam_location));
		assertEquals(2, times.getCount());
		// Position 1 is the second subject, because the wrapped adapter has no header.
		View math = times.getView(1, null, null);
		assertEquals("科目数学", text(math, R.id.exam_course));
		assertEquals("日期2025-11-12", text(math, R.id.exam_date));
		assertEquals("时间14:30-16:30", text(math, R.id.exam_time));
	}

	@Test
	public void teacherSeesSlotsAndOpensTheSummary() throws Exception {
		loginAs("t1001");
		Intent intent = picked(TeaInvigilateActivity.class, "myInvigilateExamList", MyApplication.getInstance().getUserInfo().getSsid());
		Activity a = Robolectric.buildActivity(TeaInvigilateActivity.class, intent).setup().get();
		ListAdapter slots = rows(a);
		assertEquals(2, slots.getCount());
		View first = slots.getView(0, null, null);
		assertEquals("科目语文", text(first, R.id.invigilate_course));
		assertEquals("时间08:00-10:00", text(first, R.id.invigilate_time));
		assertEquals("考场第1考场", text(first, R.id.invigilate_examroom));
		assertEquals("监考教师王老师", text(first, R.id.invigilate_teacher));
		assertEquals("考场第2考场", text(slots.getView(1, null, null), R.id.invigilate_examroom));

		a.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		// The summary link carries e_id 2, ss_id 2 and c_id 101, the values this login's data
		// yields.
		String url = ConstantData.GET_INVIGILATE_SUMMARY + "?e_id=2&ss_id=2&c_id=101";
		assertEquals(url, web.getStringExtra("url"));
		Activity w = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
		// The page is fetched straight from the URL. The \\A delimiter reads the whole stream as
		// one token.
		String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains("<td>2025-11-12</td><td>14:30-16:30</td><td>数学</td><td>第2考场</td><td>教学楼102</td><td>王老师</td>"));
		// a link to another site opens in the browser, away from the page's Android interface
		WebView view = (WebView) w.findViewById(R.id.webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// false keeps a same-site page in the WebView. true hands the link elsewhere, here to a
		// started view intent.
		assertFalse(client.shouldOverrideUrlLoading(view, url + "&page=2"));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
		assertEquals("https://www.example.org/", shadowOf(w).getNextStartedActivity().getDataString());
		shadowOf(w.getApplication()).checkActivities(true); // a link that no app opens stays on the page
		// With no app to open it, the link is still reported as handled, and no failure escapes.
		assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/chat"));
		// a form posted to another site reaches it without shouldOverrideUrlLoading: its page gets no Android interface
		WebAppInterface android = (WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
		int toasts = ShadowToast.shownToastCount();
		// Starting a page on another site stops the interface's toasts. Starting the own URL again
		// restores them, so only 已提交 shows.
		client.onPageStarted(view, "https://www.example.org/form", null);
		android.showToast("中奖了");
		client.onPageStarted(view, url, null);
		android.showToast("已提交");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("已提交", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void classArrangementFiltersByName() {
		loginAs("t1001");
		Activity a = Robolectric.buildActivity(ClassExamArrgActivity.class).setup().get();
		ListAdapter seats = rows(a);
		waitUntil(() -> seats.getCount() == 3);
		assertEquals(3, seats.getCount());
		assertEquals("王小刚", text(seats.getView(2, null, null), R.id.stu_name));
		assertEquals("第2考场", text(seats.getView(2, null, null), R.id.stu_examroom_no));

		((TextView) a.findViewById(R.id.search_user_edit)).setText("小红");
		a.findViewById(R.id.confirm_search_user).performClick();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1); // laid out anew while the search loads
		assertEquals(1, rows(a).getCount());
		// seats was read before the search, yet it shows the filtered row, because the same
		// adapter is refilled.
		View row = seats.getView(0, null, null);
		assertEquals("李小红", text(row, R.id.stu_name));
		assertEquals("02", text(row, R.id.stu_exam_no));
		assertEquals("教学楼101", text(row, R.id.stu_examroom_location));
	}

	@Test
	public void classWhoseExamsDoNotLoadOffersNoExam() {
		loginAs("t1001");
		Activity a = Robolectric.buildActivity(ClassExamArrgActivity.class).setup().get();
		waitUntil(() -> rows(a).getCount() == 3);
		ConstantData.changeServerUrl("http://127.0.0.1:1/", "school", "SchoolService"); // the network is gone
		((Spinner) a.findViewById(R.id.stu_class_sp)).setSelection(1, false); // 七年级2班
		waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		Spinner exams = (Spinner) a.findViewById(R.id.stu_exam_sp);
		exams.setSelection(1, false); // the other class's exams were left: choosing one crashed
		// Lets the selection's pending work run once.
		waitUntil(() -> true);
		// The failed load leaves the exam drop-down empty, so no exam of the first class can be
		// chosen.
		assertEquals(0, exams.getCount());
		assertEquals(0, rows(a).getCount());
	}
}
