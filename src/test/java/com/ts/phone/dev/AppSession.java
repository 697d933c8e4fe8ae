package com.ts.phone.dev;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ts.phone.activity.StartActivity;
import com.ts.phone.util.ConstantData;
import com.ts.server.SchoolServer;

/**
 * An interactive session of the app under Robolectric, run by RunApp (its name keeps it out of mvn test).
 * Starts the school server stand-in in this process unless -Dplatform.url points the app at another one,
 * launches StartActivity, follows the screens the app starts and reads commands from stdin:
 * tree | click ID | text ID VALUE | item ID POSITION | tab N | back | quit   (-Dapp.noninteractive=true: start, print, stop)
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
	private final Deque<Activity> screens = new ArrayDeque<Activity>();

	@Test
	public void run() throws Exception {
		SchoolServer server = null;
		if (System.getProperty("platform.url") == null) {
			server = SchoolServer.start(Integer.getInteger("server.port", 0));
			ConstantData.PlatService_URL = server.baseUrl() + "platform/services/PlatService";
			ConstantData.changeServerUrl(server.baseUrl(), "school", "SchoolService");
		}
		screens.push(Robolectric.buildActivity(StartActivity.class).setup().get());
		settle();
		if (!Boolean.getBoolean("app.noninteractive")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				try {
					command(line.trim().split("\\s+", 3));
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
				settle();
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	private void command(String[] c) {
		Activity a = screens.peek();
		if (c[0].equals("click")) {
			view(a, c[1]).performClick();
		} else if (c[0].equals("text")) {
			((TextView) view(a, c[1])).setText(c.length > 2 ? c[2] : "");
		} else if (c[0].equals("item")) {
			AdapterView<?> list = (AdapterView<?>) view(a, c[1]);
			int pos = Integer.parseInt(c[2]);
			if (list instanceof android.widget.Spinner) {
				list.setSelection(pos);
			} else {
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
			}
		} else if (c[0].equals("tab")) {
			((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(c[1]));
		} else if (c[0].equals("back")) {
			a.onBackPressed();
		} else if (!c[0].equals("tree")) {
			System.out.println("commands: tree | click ID | text ID VALUE | item ID POSITION | tab N | back | quit");
		}
	}

	private View view(Activity a, String id) {
		int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
		View v = a.getWindow().getDecorView().findViewById(res);
		if (v == null && a.getActionBar() != null && a.getActionBar().getCustomView() != null) {
			v = a.getActionBar().getCustomView().findViewById(res);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + id);
		}
		return v;
	}

	/** Lets background work finish, follows started screens, drops finished ones, prints the current one. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			Intent next = shadowOf(screens.peek()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					screens.push(Robolectric.buildActivity(cls, next).setup().get());
				} catch (ClassNotFoundException e) {
					System.out.println("not found: " + next.getComponent());
				}
			}
			while (screens.size() > 1 && screens.peek().isFinishing()) {
				screens.pop();
			}
		}
		Activity a = screens.peek();
		System.out.println("== " + a.getClass().getSimpleName() + (ShadowToast.getLatestToast() == null ? ""
				: "  toast: " + ShadowToast.getTextOfLatestToast()));
		if (a.getActionBar() != null && a.getActionBar().getCustomView() != null) {
			print(a.getActionBar().getCustomView(), "  ");
		}
		print(a.getWindow().getDecorView(), "  ");
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? safeName(v) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), id.isEmpty() && text.isEmpty() ? indent : indent + "  ");
			}
		}
	}

	private static String safeName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
