package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.phone.activity.AddContentActivity;
import com.ts.phone.activity.EssaysDetailActivity;
import com.ts.phone.activity.EssaysListActivity;
import com.ts.phone.activity.ForumListActivity;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

public class ForumTest extends AppTestBase {

	/**
	 * Lists here carry a pull-to-refresh header, so position 0 is the header and the first data
	 * row is clicked at position 1.
	 */
	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/**
	 * Returns null until the screen sets an adapter. Otherwise it unwraps the header/footer
	 * wrapper, so getItem(0) is the first data row.
	 */
	static ListAdapter rows(Activity a) {
		ListAdapter adapter = list(a).getAdapter();
		return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	/**
	 * Action buttons sit in the ActionBar's custom view, not in the activity's own layout.
	 */
	static View bar(Activity a, int id) {
		return a.getActionBar().getCustomView().findViewById(id);
	}

	/** A finger's pull on the list: down from its top (refresh) or up from its bottom (next page). */
	static void pull(View list, boolean down) {
		// The move passes the midpoint (155) between 10 and 300, so the gesture reads as one
		// continuous drag.
		MeTest.touch(list, MotionEvent.ACTION_DOWN, 10, down ? 10 : 300);
		MeTest.touch(list, MotionEvent.ACTION_MOVE, 10, 155);
		MeTest.touch(list, MotionEvent.ACTION_UP, 10, down ? 300 : 10);
	}

	static int hits(int essay) {
		// Read from the server, not the screen, so the count does not depend on what the detail
		// screen shows.
		return FormatUtils.getSoapInt(new SoapUtils().getMap("getOneEssays", essay).get("hits"));
	}

	@Test
	public void studentFindsAnEssayReadsItAndComments() {
		loginAs("s20250101");
		final ForumListActivity f = Robolectric.buildActivity(ForumListActivity.class).setup().get();
		waitUntil(() -> rows(f).getCount() == 1);
		list(f).performItemClick(null, 1, 0);
		final EssaysListActivity e = Robolectric.buildActivity(EssaysListActivity.class,
				shadowOf(f).getNextStartedActivity()).setup().get();
		waitUntil(() -> rows(e).getCount() == 2);

		((EditText) e.findViewById(R.id.search_title)).setText("老师");
		e.findViewById(R.id.confirm_search).performClick();
		waitUntil(() -> rows(e).getCount() == 1);
		Map<?, ?> essay = (Map<?, ?>) rows(e).getItem(0);
		assertEquals("我的数学老师", essay.get("title"));
		int id = FormatUtils.getSoapInt(essay.get("id"));
		// The tap on the row, before the detail screen is even built, raises the count from 2 to
		// 3.
		assertEquals(2, hits(id));
		list(e).performItemClick(null, 1, 0);
		waitUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
		assertEquals(3, hits(id));

		final EssaysDetailActivity d = Robolectric.buildActivity(EssaysDetailActivity.class,
				shadowOf(e).getNextStartedActivity()).setup().get();
		waitUntil(() -> d.findViewById(R.id.rl).getVisibility() == View.GONE);
		assertEquals("3", ((TextView) d.findViewById(R.id.essays_hit)).getText().toString());
		assertEquals(0, rows(d).getCount());

		bar(d, R.id.addBtn).performClick();
		Intent addIntent = shadowOf(d).getNextStartedActivity();
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class, addIntent).setup().get();
		bar(add, R.id.addBtn).performClick();
		assertEquals("请输入相关内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.et_content)).setText("写出了老师的耐心，真好。");
		bar(add, R.id.addBtn).performClick();
		waitUntil(add::isFinishing);
		// Robolectric does not pass results between separately built activities, so the add
		// screen's result code is handed back by hand. That result is what reloads the replies.
		shadowOf(d).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		waitUntil(() -> rows(d).getCount() == 1);
		View row = rows(d).getView(0, null, list(d));
		assertEquals("张小明", ((TextView) row.findViewById(R.id.my_name)).getText().toString());
		assertEquals("写出了老师的耐心，真好。",
				shadowOf((WebView) row.findViewById(R.id.eval_content)).getLastLoadData().data);
		assertEquals("1", ((TextView) d.findViewById(R.id.essays_response)).getText().toString());

		ListAdapter shown = rows(d);
		ListView lv = list(d);
		// The footer is the last position of the wrapped adapter, after every data row.
		View loading = ((ViewGroup) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0); // the pull footer's text
		pull(d.findViewById(R.id.pull_refresh_list), false); // the next page (none)
		// The footer shows at once and hides only when the empty page answers.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitUntil(() -> loading.getVisibility() == View.GONE);
		assertSame(shown, rows(d)); // the list keeps its place (a new adapter for each page sent it to the top)
	}
}
