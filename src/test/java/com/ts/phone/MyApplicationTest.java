package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;

import com.ts.phone.activity.TwodimensionalActivity;
import com.ts.phone.model.User;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	@Test
	public void getUserInfoBuildsTheUserFromLoginFileWithDefaults() {
		// getInstance must be the application Robolectric created, or the preferences written here
		// would not be the ones getUserInfo reads.
		MyApplication app = MyApplication.getInstance();
		assertSame(RuntimeEnvironment.getApplication(), app);
		app.getSharedPreferences("loginFile", 0).edit().putLong("schoolID", 11010101L).putInt("userType", 2)
				.putString("userName", "张小明").putString("cl_id", "101").commit();

		User user = app.getUserInfo();
		assertEquals(11010101L, user.getSchoolID());
		assertEquals(2, user.getUserType());
		assertEquals("张小明", user.getUserName());
		assertEquals("101", user.getCl_id());
		// Keys missing from loginFile come back as "0", "" or 0, never null.
		assertEquals("0", user.getSsid());
		assertEquals("0", user.getG_id());
		assertEquals("0", user.getSloginlen());
		assertEquals("", user.getUserRole());
		assertEquals(0L, user.getCampusID());
		// getUserInfo caches its User, so a second call returns the same instance.
		assertSame(user, app.getUserInfo());
	}

	@Test
	public void aClosedScreenIsNotKeptInMemory() throws Exception {
		ActivityController<TwodimensionalActivity> screen = Robolectric.buildActivity(TwodimensionalActivity.class).setup();
		// A weak reference, so the test itself does not keep the screen alive.
		WeakReference<Activity> closed = new WeakReference<Activity>(screen.get());
		screen.get().getActionBar().getCustomView().findViewById(R.id.back).performClick();
		screen.pause().stop().destroy();
		// The controller holds the activity strongly and must be dropped first.
		screen = null;
		// System.gc is only a request, so retry up to 20 times, 50 ms apart (about 1 s).
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(closed.get());
	}
}
