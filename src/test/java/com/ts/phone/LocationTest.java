package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.LocationActivity;
import com.ts.phone.activity.MainActivity;
import com.ts.phone.service.LocationService;

public class LocationTest extends AppTestBase {

	@Test
	public void serviceUploadsPositionsListedInFootprintsAndStopsOnLogout() {
		loginAs("s20250101");
		MyApplication app = MyApplication.getInstance();
		// Granted before the main screen is built, since that screen is what starts the service.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// logged in, the student never opened the settings: the main screen starts the service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(28.2);
		location.setLongitude(112.98);
		location.setTime(System.currentTimeMillis());
		// Robolectric's LocationManager shadow sends this fix to the service's listener.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// no geocoder address here: the coordinates stand for it
		waitUntil(() -> !server.query("SELECT * FROM user_location WHERE myId = 2001 AND userType = 2"
				+ " AND addStr = '112.980000,28.200000'").isEmpty());

		LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.refresh_item)).getRefreshableView();
		// Five footprints are expected, including this upload. Position 1 holds the new one, dated
		// today.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("112.980000,28.200000", ((TextView) row.findViewById(R.id.location_addr)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.location_date)).getText().toString()
				.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));

		// 我 → 退出登录 → 确定 stops it, as 设置 → 退出 does
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// Runs the main looper so the tab's content exists before user_exit is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.user_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The service must stop itself. The test never stops it.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
