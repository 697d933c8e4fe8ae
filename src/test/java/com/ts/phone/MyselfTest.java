package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ts.phone.activity.SettingActivity;
import com.ts.phone.fragment.MyselfFragment;

/** MyselfFragment hosted as MainActivity hosts its tabs: ActionBar custom view top_center_bar, fragment added with its title as tag. */
public class MyselfTest extends AppTestBase {

	/**
	 * Rows are maps, and the text shown is under "itemText".
	 */
	static String row(ListView list, int i) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("itemText");
	}

	@Test
	public void teacherSeesProfileAndSwitchesCampus() {
		loginAs("t1001");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment reaches into the action bar's custom view (settingBtn below), so the host
		// needs top_center_bar.
		host.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		host.getActionBar().setCustomView(R.layout.top_center_bar);
		// commitNow, so the fragment's views exist before findViewById.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyselfFragment(), "我").commitNow();
		final ListView list = (ListView) host.findViewById(R.id.list);
		// The profile fills the list asynchronously, and the adapter appears only once it has
		// loaded.
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("1001", row(list, 0));
		assertEquals("王老师", row(list, 1));
		// Row 3 holds the campus name, and the campus switch rewrites it.
		assertEquals("本部", row(list, 3));
		assertEquals("数学", row(list, 4));
		assertEquals("13700000001", row(list, 5));
		// A null convertView builds a fresh row whose call and SMS buttons can be clicked
		// directly.
		View phone = list.getAdapter().getView(5, null, list);
		phone.findViewById(R.id.phone).performClick();
		assertEquals("tel:13700000001", shadowOf(host).getNextStartedActivity().getDataString());
		phone.findViewById(R.id.sms).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(host).getNextStartedActivity().getAction());

		host.findViewById(R.id.changeBtn).performClick();
		// the campus sheet follows the progress dialog shown while the campuses load
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView) != null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, 1, 0);
		// The switch changes both the row shown and the campusID and campusName saved in
		// loginFile.
		waitUntil(() -> "东校区".equals(row((ListView) host.findViewById(R.id.list), 3)));
		SharedPreferences login = host.getSharedPreferences("loginFile", 0);
		assertEquals(102, login.getLong("campusID", 0));
		assertEquals("东校区", login.getString("campusName", ""));

		host.getActionBar().getCustomView().findViewById(R.id.settingBtn).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void teacherSwitchesFromACampusNotListedForHim() {
		loginAs("t1102"); // logs in to 本部, works at 东校区 and 西校区
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyselfFragment(), "我").commitNow();
		final ListView list = (ListView) host.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		host.findViewById(R.id.changeBtn).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView) != null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, 2, 0);
		// The switch works even though the campus he logged in to is missing from his list.
		waitUntil(() -> "西校区".equals(row((ListView) host.findViewById(R.id.list), 3)));
		assertEquals(103, host.getSharedPreferences("loginFile", 0).getLong("campusID", 0));
	}
}
