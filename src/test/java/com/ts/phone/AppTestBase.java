package com.ts.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallalix.zxing.activity.CaptureActivity;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.MD5;
import com.ts.phone.util.SoapUtils;
import com.ts.server.SchoolServer;

/** Base of the app's tests: a fresh stand-in server per test, the app pointed at it, and a seeded user logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The shared password of the seeded users, sent as its MD5.
	 */
	public static final String PASSWORD = "123456";
	protected SchoolServer server;

	@Before
	public void startServer() throws Exception {
		// FileProvider keeps its roots in a static cache: drop the previous test's storage folders
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		ConstantData.PHOTO_ROOT_DIR = Environment.getExternalStorageDirectory() + "/tsphone/photo/"; // static too: the photo folder in this test's storage
		// Port 0 lets the system pick a free port.
		server = SchoolServer.start(0);
		// Both service urls are pointed at this server before any request is made.
		ConstantData.PlatService_URL = server.baseUrl() + "platform/services/PlatService";
		ConstantData.changeServerUrl(server.baseUrl(), "school", "SchoolService");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in by ID through the server, stores the session in "loginFile" as LoginByIDActivity does, returns it. */
	protected Map<String, Object> loginAs(String id) {
		Map<String, Object> r = new SoapUtils().getMap("loginById", id, MD5.md5s(PASSWORD));
		SharedPreferences.Editor e = MyApplication.getInstance().getSharedPreferences("loginFile", 0).edit();
		for (String key : new String[] { "schoolID", "campusID", "userMyId", "fID" }) {
			// Numeric fields come back as SOAP values. The int ones are narrowed from long.
			e.putLong(key, FormatUtils.getSoapLong(r.get(key)));
		}
		for (String key : new String[] { "schoolType", "userType", "isOnduty" }) {
			e.putInt(key, (int) FormatUtils.getSoapLong(r.get(key)));
		}
		for (String key : new String[] { "schoolName", "campusName", "userID", "userName", "userRole", "ssid", "ssName",
				"photo", "cl_id", "g_id", "userPwd" }) {
			e.putString(key, FormatUtils.getSoapString(r.get(key)));
		}
		// The server's t_loginLen and s_loginLen are stored under the names tloginlen and
		// sloginlen.
		e.putString("tloginlen", FormatUtils.getSoapString(r.get("t_loginLen")));
		e.putString("sloginlen", FormatUtils.getSoapString(r.get("s_loginLen")));
		e.putString("server_url", ConstantData.SERVER_URL).putString("web_name", "school")
				.putString("service_name", "SchoolService").commit();
		// Clears the in-memory user, so a second loginAs in one test switches to the new user.
		MyApplication.getInstance().setLoginUser(null);
		return r;
	}

	/** Puts a QR code of the text where the scanner stand-in reads its camera frame. */
	public static void writeQrFrame(Context context, String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// Set modules are black and the rest white, in a 200×200 image.
				image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
			}
		}
		ImageIO.write(image, "png", new File(context.getFilesDir(), CaptureActivity.FRAME_FILE));
	}

	/** Waits until no request of the xUtils stand-in is running and their callbacks have run, as a user lets a screen load. */
	protected static void waitForRequests() {
		waitUntil(() -> {
			// Idling first runs callbacks posted by requests that already ended.
			shadowOf(Looper.getMainLooper()).idle();
			// Running xUtils requests are found by their thread's superclass, HttpUtils$Task.
			return Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getSuperclass().getName().equals("com.lidroid.xutils.HttpUtils$Task"));
		});
	}

	/** Runs the main looper (where AsyncTask results and HTTP callbacks arrive) until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// After 15 seconds the test fails instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives background threads time to finish their work.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		// One more idle runs whatever was posted as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
