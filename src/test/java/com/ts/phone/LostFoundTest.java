package com.ts.phone;

import static com.ts.phone.ForumTest.bar;
import static com.ts.phone.ForumTest.list;
import static com.ts.phone.ForumTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ts.phone.activity.AddContentActivity;
import com.ts.phone.activity.LostfoundListActivity;

public class LostFoundTest extends AppTestBase {

	/** picks 全部 / 待领取 / 已领取 in the ActionBar's drop-down */
	static void filter(LostfoundListActivity a, int position) {
		// Positions 0, 1 and 2 are 全部, 待领取 and 已领取 in that order.
		bar(a, R.id.select_tv).performClick();
		ListView types = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup2);
		types.performItemClick(null, position, 0);
	}

	/** clicks the first row and the action sheet's entry */
	static void act(LostfoundListActivity a, int action) {
		// Position 1 is the first data row, after the header. In the action sheet, entry 0 claims
		// the item (it opens a remark dialog) and entry 2 deletes it.
		list(a).performItemClick(null, 1, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, action, 0);
	}

	static Object first(LostfoundListActivity a, String key) {
		return ((Map<?, ?>) rows(a).getItem(0)).get(key);
	}

	@Test
	public void teacherAddsClaimsAndDeletesAnItem() {
		loginAs("t1001");
		final LostfoundListActivity a = Robolectric.buildActivity(LostfoundListActivity.class).setup().get();
		waitUntil(() -> rows(a).getCount() == 2);
		bar(a, R.id.addBtn).performClick();
		Intent addIntent = shadowOf(a).getNextStartedActivity();
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class, addIntent).setup().get();
		((EditText) add.findViewById(R.id.et_content)).setText("在食堂拾到黑色雨伞一把");
		bar(add, R.id.addBtn).performClick();
		waitUntil(add::isFinishing);
		// The result is forwarded by hand, and it is what triggers the reload to 3 rows.
		shadowOf(a).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		waitUntil(() -> rows(a).getCount() == 3);

		filter(a, 1);
		// 待领取 holds the new item, first, plus one older item.
		waitUntil(() -> rows(a).getCount() == 2);
		assertEquals("在食堂拾到黑色雨伞一把", first(a, "lf_info"));
		act(a, 0);
		AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) remark.findViewById(R.id.edit)).setText("已由李小红领取");
		remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once claimed, the item leaves the 待领取 list.
		waitUntil(() -> rows(a).getCount() == 1);

		filter(a, 2);
		// The claimed item heads 已领取 and carries the remark typed into the dialog.
		waitUntil(() -> rows(a).getCount() == 2);
		assertEquals("在食堂拾到黑色雨伞一把", first(a, "lf_info"));
		assertEquals("已由李小红领取", first(a, "lf_remark"));
		act(a, 2);
		waitUntil(() -> rows(a).getCount() == 1);
		assertEquals("在图书馆拾到校卡一张", first(a, "lf_info"));
	}

	@Test
	public void studentSeesItemsWithoutEditActions() {
		loginAs("s20250101");
		final LostfoundListActivity a = Robolectric.buildActivity(LostfoundListActivity.class).setup().get();
		waitUntil(() -> rows(a).getCount() == 2);
		assertEquals(View.GONE, bar(a, R.id.addBtn).getVisibility());
		list(a).performItemClick(null, 1, 0);
		// Holds only because no dialog was opened earlier in this test.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
