package com.ts.phone.dev;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.android.pushservice.PushConstants;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ts.phone.AppTestBase;
import com.ts.phone.PhotoPicking;
import com.ts.phone.activity.StartActivity;
import com.ts.phone.util.ConstantData;
import com.ts.server.SchoolServer;

/**
 * An interactive session of the app under Robolectric, run by RunApp (its name keeps it out of mvn test).
 * Starts the school server stand-in in this process unless -Dplatform.url points the app at another one,
 * launches StartActivity and keeps the app's screens as a device does: a started screen pauses and stops the one
 * below, a finished one hands its result to the screen below, which is restarted and resumed; services the app
 * starts are created and run. Commands are read from stdin (see COMMANDS; -Dapp.noninteractive=true: start,
 * print, stop); a shown dialog, action sheet or popup is searched for IDs before the screen. Taps, the back key,
 * touches and permission answers reach the app as a device sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
	/**
	 * Printed for an unknown command. The parsing in command must match it.
	 */
	private static final String COMMANDS = "tree | click ID | text ID VALUE | item ID N | row ID N VIEW [M | TEXT]"
			+ " | date ID YYYY-MM-DD | tab N | pick N | press TEXT | back | allow | refuse | touch ID X,Y... | wait MINUTES"
			+ " | gps LAT LON | picture NAME | file NAME TEXT | qr TEXT | push TYPE KEY | message JSON | alarm"
			+ " | notification | restart | quit";
	/**
	 * The extra under which the platform's permission request carries the names, read back on both
	 * the request and the answer.
	 */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	/** A screen on the stack and the request code it was started with (-1: not for a result). */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		boolean paused, stopped, destroyed;
		/** The permission request the screen started and nobody answered yet. */
		Intent asking;

		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}

		void pause() {
			if (!paused) {
				controller.pause();
				paused = true;
			}
		}

		void stop() {
			pause();
			if (!stopped) {
				controller.stop();
				stopped = true;
			}
		}

		void destroy() {
			stop();
			if (!destroyed) {
				controller.destroy();
				destroyed = true;
			}
		}

		void start() {
			if (stopped) {
				controller.restart();
				stopped = false;
			}
		}

		void resume() {
			start();
			if (paused) {
				controller.resume();
				paused = false;
			}
		}
	}

	/**
	 * The head of the deque (push and peek) is the screen on top.
	 */
	private final Deque<Screen> screens = new ArrayDeque<Screen>();
	/**
	 * Keyed by class name, so a service started twice is created once and given a second start, as
	 * on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Compared by identity, so a notification counts as new only when it is a new object.
	 */
	private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private final List<String> news = new ArrayList<String>();
	private Notification latestNotification;
	private Toast toast;
	/**
	 * Shared by all services, so every start gets a fresh, growing id.
	 */
	private int startId;
	/** Time let pass by wait, on top of the real clock. */
	private long passed;
	private Application app;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SchoolServer server = null;
		String platform = System.getProperty("platform.url");
		if (platform == null) {
			// Port 0 lets the server take any free port.
			server = SchoolServer.start(Integer.getInteger("server.port", 0));
			ConstantData.PlatService_URL = server.baseUrl() + "platform/services/PlatService";
		}
		// A given platform URL is reduced to its base by dropping the PlatService path from its
		// end.
		ConstantData.changeServerUrl(server != null ? server.baseUrl() : platform.replaceFirst("platform/services/PlatService$", ""),
				"school", "SchoolService");
		launch();
		settle();
		if (!Boolean.getBoolean("app.noninteractive")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			// Ends at "quit" or when stdin closes.
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				try {
					command(line.trim());
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
				settle();
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Starts StartActivity as the launcher does. */
	private void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
		// -1: the first screen was not started for a result, so it hands none back.
		screens.push(new Screen(Robolectric.buildActivity(StartActivity.class, intent).setup(), intent, -1));
	}

	private void command(String line) throws Exception {
		// Split on whitespace. Values that hold spaces are read whole through rest.
		String[] c = line.split("\\s+");
		Screen top = screens.peek();
		Activity a = top.activity();
		if (c[0].equals("click")) {
			tap(view(c[1]));
		} else if (c[0].equals("text")) {
			((TextView) view(c[1])).setText(rest(line, 2));
		} else if (c[0].equals("item")) {
			AdapterView<?> list = list(c[1]);
			int pos = Integer.parseInt(c[2]);
			// Choosing in a Spinner is a selection, not an item click.
			if (list instanceof Spinner) {
				list.setSelection(pos);
			} else {
				clickItem(list, pos);
			}
		} else if (c[0].equals("row")) {
			View v = find(row(list(c[1]), Integer.parseInt(c[2])), c[3]);
			if (v == null) {
				throw new IllegalArgumentException("no view " + c[3] + " in row " + c[2]);
			} else if (v instanceof EditText) {
				((EditText) v).setText(rest(line, 4));
			} else if (c.length > 4) { // an item of a list inside the row
				clickItem((AdapterView<?>) v, Integer.parseInt(c[4]));
			} else {
				tap(v);
			}
		} else if (c[0].equals("date")) {
			CalendarView calendar = (CalendarView) view(c[1]);
			Calendar day = Calendar.getInstance();
			day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(c[2]));
			calendar.setDate(day.getTimeInMillis());
			// a tapped day reaches the listener, a set date does not
			Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
			CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
			if (listener != null) {
				listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
						day.get(Calendar.DAY_OF_MONTH));
			}
		} else if (c[0].equals("tab")) {
			((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(c[1]));
		} else if (c[0].equals("pick")) {
			clickItem((AdapterView<?>) first(overlay(), v -> v instanceof AdapterView), Integer.parseInt(c[1]));
		} else if (c[0].equals("press")) {
			String text = rest(line, 1);
			View shown = null;
			// The roots go topmost first, and the first match is kept, so a dialog's text wins
			// over the screen's.
			for (View root : roots()) {
				shown = shown != null ? shown
						: first(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
			}
			if (shown == null) {
				throw new IllegalArgumentException("nothing shows " + text);
			}
			tap(shown);
		} else if (c[0].equals("back")) {
			// A popup with no dialog is dismissed the way the back key closes it. Otherwise a
			// shown dialog gets the key before the screen.
			if (dialog() == null && popup() != null) {
				popup().dismiss();
			} else { // a key press, as the device sends it
				Window.Callback target = dialog() != null ? dialog() : a;
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (c[0].equals("allow") || c[0].equals("refuse")) {
			if (top.asking == null) {
				throw new IllegalStateException("no permission asked");
			}
			String[] names = top.asking.getStringArrayExtra(PERMISSION_NAMES);
			// The array starts at 0, which is PERMISSION_GRANTED, so only a refusal needs filling.
			int[] results = new int[names.length];
			if (c[0].equals("allow")) {
				shadowOf(app).grantPermissions(names);
			} else {
				shadowOf(app).denyPermissions(names);
				Arrays.fill(results, PackageManager.PERMISSION_DENIED);
			}
			// the answer ends the request, as the device's permission screen does
			shadowOf(a).receiveResult(top.asking, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			top.asking = null;
		} else if (c[0].equals("touch")) { // points as fractions of the view's size: one a tap, several a stroke
			View v = view(c[1]);
			long down = SystemClock.uptimeMillis();
			float x = 0, y = 0;
			for (int i = 2; i < c.length; i++) {
				String[] xy = c[i].split(",");
				// Fractions of the size: on a 200x100 view, "0.5,0.5" is x=100, y=50.
				x = Float.parseFloat(xy[0]) * v.getWidth();
				y = Float.parseFloat(xy[1]) * v.getHeight();
				// Events are 20 ms apart from the down time. With points a b, DOWN comes at +40,
				// MOVE at +60 and UP at +80.
				v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i == 2 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			}
			// UP is at the last point, so a single point makes a tap.
			v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * c.length, MotionEvent.ACTION_UP, x, y, 0));
		} else if (c[0].equals("wait")) {
			Duration minutes = Duration.ofMinutes(Long.parseLong(c[1]));
			// Kept so that gps times follow the waited time too.
			passed += minutes.toMillis();
			// Idling moves the main looper's clock, so delayed messages and timers due within the
			// minutes run.
			shadowOf(Looper.getMainLooper()).idleFor(minutes);
		} else if (c[0].equals("restart")) { // every screen closed, the app's saved data kept
			while (!screens.isEmpty()) {
				// finish comes first so the screen sees itself finishing before it is destroyed.
				screens.peek().activity().finish();
				screens.pop().destroy();
			}
			launch();
		} else if (c[0].equals("gps")) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(c[1]));
			location.setLongitude(Double.parseDouble(c[2]));
			// The real clock plus the waited time, so a fix is not older than times the app saw
			// after a wait.
			location.setTime(System.currentTimeMillis() + passed);
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		} else if (c[0].equals("picture")) {
			System.out.println("picture: " + PhotoPicking.writePng(c[1]));
		} else if (c[0].equals("file")) {
			File file = new File(Environment.getExternalStorageDirectory(), c[1]);
			Files.write(file.toPath(), rest(line, 2).getBytes(StandardCharsets.UTF_8));
			System.out.println("file: " + file);
		} else if (c[0].equals("qr")) {
			AppTestBase.writeQrFrame(app, rest(line, 1));
		} else if (c[0].equals("push")) {
			// Everything after the type. It goes into the custom JSON as "key" only when it is
			// itself a JSON object.
			String key = rest(line, 2);
			app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName())
					.putExtra(PushConstants.EXTRA_NOTIFICATION_TITLE, c[1])
					.putExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT, key).putExtra(PushConstants.EXTRA_CUSTOM_CONTENT,
							"{\"type\":\"" + c[1] + "\"" + (key.startsWith("{") ? ",\"key\":" + key : "") + "}"));
		} else if (c[0].equals("message")) {
			app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName())
					.putExtra(PushConstants.EXTRA_PUSH_MESSAGE, rest(line, 1)));
		} else if (c[0].equals("alarm")) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// Only the earliest alarm fires, once per command.
			ScheduledAlarm next = alarms.peekNextScheduledAlarm();
			if (next == null) {
				throw new IllegalStateException("no alarm set");
			}
			alarms.fireAlarm(next);
		} else if (c[0].equals("notification")) {
			if (latestNotification == null) {
				throw new IllegalStateException("no notification shown");
			}
			latestNotification.contentIntent.send();
		} else if (!c[0].equals("tree")) {
			System.out.println("commands: " + COMMANDS);
		}
	}

	/** The words of the line from the n-th on. */
	private static String rest(String line, int n) {
		// The limit n + 1 keeps the rest whole, inner spaces included. "text ID a b" with n = 2
		// gives "a b", and a line with fewer words gives "".
		String[] parts = line.split("\\s+", n + 1);
		return parts.length > n ? parts[n] : "";
	}

	/** The view with that id name, the app's or Android's, in the root, or null. */
	private View find(View root, String name) {
		View v = null;
		// The app's ids come before Android's, and the first view found is kept.
		for (String pkg : new String[] { app.getPackageName(), "android" }) {
			int id = app.getResources().getIdentifier(name, "id", pkg);
			// getIdentifier returns 0 for an unknown name, so that package is skipped.
			v = v == null && id != 0 ? root.findViewById(id) : v;
		}
		return v;
	}

	/** The shown dialog of the current screen, or null. */
	private Dialog dialog() {
		Dialog shown = null;
		// The last shown dialog in the list wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && onTop(d.getContext())) {
				shown = d;
			}
		}
		return shown;
	}

	private PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup != null && popup.isShowing() && onTop(popup.getContentView().getContext()) ? popup : null;
	}

	/** Whether the context is the current screen's, or no screen's. */
	private boolean onTop(Context context) {
		// Unwraps wrappers such as a themed context to reach the Activity behind them.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		// A context of no activity, such as the application, counts as on top.
		return !(context instanceof Activity) || context == screens.peek().activity();
	}

	/** The shown dialog or popup, where pick looks. */
	private View overlay() {
		if (dialog() != null) {
			return dialog().getWindow().getDecorView();
		}
		if (popup() != null) {
			return popup().getContentView();
		}
		throw new IllegalStateException("no dialog or popup shown");
	}

	/** Where views are looked up, the topmost first: a shown dialog, a shown popup, the action bar, the screen. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		Activity a = screens.peek().activity();
		if (dialog() != null) {
			roots.add(dialog().getWindow().getDecorView());
		}
		if (popup() != null) {
			roots.add(popup().getContentView());
		}
		if (a.getActionBar() != null && a.getActionBar().getCustomView() != null) {
			roots.add(a.getActionBar().getCustomView());
		}
		roots.add(a.getWindow().getDecorView());
		return roots;
	}

	private View view(String name) {
		for (View root : roots()) {
			View v = find(root, name);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + name);
	}

	private AdapterView<?> list(String name) {
		View v = view(name);
		// The command names the pull-to-refresh wrapper, but rows live in its inner list.
		return (AdapterView<?>) (v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : v);
	}

	/** The shown row at the position, or the adapter's view of it. */
	private static View row(AdapterView<?> list, int pos) {
		// The shown child is indexed from the first visible position. A row off screen is built by
		// the adapter, detached.
		View shown = list.getChildAt(pos - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(pos, null, list);
	}

	/** The first shown view under v (v included) that passes the test, or null. */
	private static View first(View v, Predicate<View> test) {
		// A hidden view and everything under it are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (test.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void clickItem(AdapterView<?> list, int pos) {
		// The row, position and id are passed as a real tap would pass them to the listener.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
	}

	/** A finger's tap: the view, or its nearest clickable parent (in a list's row: the row's item); nothing on a
	 * disabled or non-clickable one. */
	private void tap(View v) {
		// Climbs to a clickable parent but stops at a list, because rows are clicked through the
		// list, not by performClick.
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (!v.isClickable() && v.getParent() instanceof AdapterView) {
			clickItem((AdapterView<?>) v.getParent(), ((AdapterView<?>) v.getParent()).getPositionForView(v));
		} else if (v.isClickable() && v.isEnabled()) {
			v.performClick();
		} else {
			// Reported with the next print instead of failing the command.
			news.add("nothing happens: " + safeName(v) + (v.isEnabled() ? " can't be clicked" : " is disabled"));
		}
	}

	/** Whether a background task or an xUtils request is running. */
	private static boolean busy() {
		// AsyncTask threads are recognised by name and count only while RUNNABLE, so an idle pool
		// thread does not hold settle. xUtils tasks are recognised by their superclass.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("AsyncTask") && t.getState() == Thread.State.RUNNABLE
					|| t.getClass().getSuperclass().getName().equals("com.lidroid.xutils.HttpUtils$Task")) {
				return true;
			}
		}
		return false;
	}

	/** Lets background work finish (2 s, up to 15 s while it runs), runs services and screens as a device does,
	 * prints the current screen. */
	private void settle() throws InterruptedException {
		// 100 rounds of 20 ms make at least 2 s, and 750 rounds make at most 15 s while busy()
		// holds.
		for (int i = 0; i < 100 || i < 750 && busy(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			runServices();
			followScreens();
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications()) {
				// add is true only the first time, so each notification is reported once.
				if (notifications.add(n)) {
					latestNotification = n;
					CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
					news.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : " " + text));
				}
			}
		}
		Activity a = screens.peek().activity();
		// A toast is printed only when it is another object than the one printed last.
		boolean newToast = ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast;
		toast = ShadowToast.getLatestToast();
		System.out.println("== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed, the app has ended)" : "") + (newToast ? "  toast: " + ShadowToast.getTextOfLatestToast() : ""));
		if (a.getActionBar() != null && a.getActionBar().getCustomView() != null) {
			print(a.getActionBar().getCustomView(), "  ");
		}
		print(a.getWindow().getDecorView(), "  ");
		if (popup() != null) {
			System.out.println("-- popup");
			print(popup().getContentView(), "  ");
		}
		if (dialog() != null) {
			System.out.println("-- dialog");
			print(dialog().getWindow().getDecorView(), "  ");
		}
		if (screens.peek().asking != null) {
			System.out.println("-- asks for " + Arrays.toString(screens.peek().asking.getStringArrayExtra(PERMISSION_NAMES))
					+ ": allow | refuse");
		}
		for (String s : news) {
			System.out.println("-- " + s);
		}
		news.clear();
	}

	/** Creates and starts the services the app starts, stops those it stops or that stop themselves. */
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			try {
				if (service == null) {
					// Created once, then given startCommand for each start.
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					services.put(name, service);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				news.add("no service " + name);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			// Iterates over a copy, because stopped services are removed as it goes.
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
	}

	/** Shows a started screen over the current one; drops finished screens, handing a result to the screen below. */
	private void followScreens() {
		IntentForResult next = shadowOf(screens.peek().activity()).getNextStartedActivityForResult();
		// A permission request becomes a question on the screen that asked, not a screen of its
		// own.
		if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
			screens.peek().asking = next.intent; // shown as the permission asked
			next = null;
		}
		// An implicit intent has no component to build. It is reported as leaving for the device.
		if (next != null && next.intent.getComponent() == null) {
			news.add("to the device: " + next.intent.toUri(0));
		} else if (next != null) {
			try {
				Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				Screen below = screens.peek();
				// The order a device uses: the screen below pauses, the new one is created and
				// shown, then the one below stops.
				below.pause();
				// cleared to the top: the nearest earlier instance and those above it close
				Screen earlier = (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 ? null
						: screens.stream().filter(s -> s.activity().getClass() == cls).findFirst().orElse(null);
				while (earlier != null && screens.contains(earlier)) {
					screens.pop().destroy();
				}
				screens.push(new Screen(Robolectric.buildActivity(cls, next.intent).setup(), next.intent, next.requestCode));
				below.stop();
			} catch (ClassNotFoundException e) {
				news.add("not found: " + next.intent.getComponent());
			}
		}
		// The bottom screen is never popped. When it finishes, settle prints the app as ended.
		while (screens.size() > 1 && screens.peek().activity().isFinishing()) {
			Screen done = screens.pop();
			done.destroy();
			Screen below = screens.peek();
			// A screen below that is itself finishing is not restarted. The loop pops it next.
			if (!below.activity().isFinishing()) {
				below.start();
				if (done.requestCode >= 0) {
					// The result is delivered after start and before resume, as onActivityResult
					// comes before onResume on a device.
					shadowOf(below.activity()).receiveResult(done.intent, shadowOf(done.activity()).getResultCode(),
							shadowOf(done.activity()).getResultIntent());
				}
				below.resume();
			}
		}
		// Iterates over a copy, because finishing screens under the top are removed as it goes.
		for (Screen s : new ArrayList<Screen>(screens)) {
			if (s != screens.peek() && s.activity().isFinishing()) {
				s.destroy();
				screens.remove(s);
			}
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// View.NO_ID is -1, so views without an id print no name.
		String id = v.getId() > 0 ? safeName(v) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v instanceof CalendarView) { // its day, not its thousands of weeks
			text = " " + new SimpleDateFormat("yyyy-MM-dd").format(((CalendarView) v).getDate());
		} else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			text = " " + shadowOf((WebView) v).getLastLoadedUrl();
		} else if (v instanceof VideoView && shadowOf((VideoView) v).getVideoURIString() != null) {
			text = " " + shadowOf((VideoView) v).getVideoURIString();
		}
		// Views printed with neither id nor text get no disabled mark.
		text += v.isEnabled() || id.isEmpty() && text.isEmpty() ? "" : " (disabled)";
		// Views with neither id nor text are not printed, and their children keep the same indent.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		}
		// A CalendarView's own children are not walked.
		if (v instanceof CalendarView) {
			return;
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			// every row, shown or not, with the position that item and row take
			AdapterView<?> list = (AdapterView<?>) v;
			for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
				boolean selected = list instanceof Spinner && pos == list.getSelectedItemPosition();
				System.out.println(indent + "  #" + pos + (selected ? " (selected)" : ""));
				print(row(list, pos), indent + "    ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), id.isEmpty() && text.isEmpty() ? indent : indent + "  ");
			}
		}
	}

	private static String safeName(View v) {
		try {
			// An id that is not a resource has no entry name and throws, so it gets an empty name.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
