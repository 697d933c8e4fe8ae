package com.ts.phone;

import static com.ts.phone.NotificationTest.list;
import static com.ts.phone.NotificationTest.open;
import static com.ts.phone.NotificationTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.MonitorDetailActivity;
import com.ts.phone.fragment.MonitorFragment;

public class MonitorTest extends AppTestBase {

	@Test
	public void pickACameraAndStepToTheNext() {
		loginAs("t1001");
		final ListViewActivity a = open("MONITOR", null);
		// rows is null until the adapter is set. Four cameras are expected.
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 4);

		list(a).performItemClick(null, 1, 0);
		// The camera list's first data row opens a dialog of definitions, where entry 0 is the
		// clear one.
		ListView definitions = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		definitions.performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("cam-gate.campus.lan", intent.getStringExtra("ip"));
		assertEquals("8000", intent.getStringExtra("port"));
		assertEquals("1", intent.getStringExtra("channel"));
		assertEquals("admin", intent.getStringExtra("user"));
		// The -1 default makes a missing extra fail the check.
		assertEquals(MonitorFragment.DEFINITION_OF_CLEAR, intent.getIntExtra("definition", -1));

		MonitorDetailActivity d = Robolectric.buildActivity(MonitorDetailActivity.class, intent).setup().get();
		VideoView video = (VideoView) d.findViewById(R.id.Sur_Player);
		assertEquals(intent.getStringExtra("url"), shadowOf(video).getVideoURIString());
		d.findViewById(R.id.fastplay).performClick();
		assertEquals("东侧围墙", ((TextView) d.findViewById(R.id.name)).getText().toString());
		assertEquals("rtsp://cam-east.campus.lan:554/live?ip=cam-east.campus.lan&username=admin&password=east123&port=8000&channel=2",
				shadowOf(video).getVideoURIString());

		list(a).performItemClick(null, 4, 0); // its link has no device fields
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list)).performItemClick(null, 1, 0);
		intent = shadowOf(a).getNextStartedActivity();
		// With no device fields the ip extra is "", not null, and the URL is the bare link.
		assertEquals("", intent.getStringExtra("ip"));
		assertEquals("rtsp://cam-library.campus.lan:554/live", intent.getStringExtra("url"));
	}
}
