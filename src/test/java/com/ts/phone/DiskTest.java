package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.NetworkDiskListActivity;
import com.ts.phone.activity.SelectLocalFileActivity;
import com.ts.phone.activity.SelectPhotoActivity;
import com.ts.phone.model.FileInfo;
import com.ts.phone.util.ConstantData;

/** Network disk: browse my disk and a shared folder, upload a file and a picture, download. */
public class DiskTest extends AppTestBase {
	private static ListView rows(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Position of the row named so (rows start at 1, after the header), or -1. */
	private static int find(ListView lv, String name) {
		// Positions 0 and count-1 are the pull-to-refresh header and footer. A hit is always at
		// least 1, so callers test > 0 for presence.
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				return i;
			}
		}
		return -1;
	}

	private NetworkDiskListActivity open() {
		// Both storage permissions are granted before the activity is built, so they already hold
		// during its setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		loginAs("t1001");
		return Robolectric.buildActivity(NetworkDiskListActivity.class).setup().get();
	}

	/** Clicks the upload button and the action sheet's entry (0 pictures, 1 files); returns the started intent. */
	private static Intent upload(Activity disk, int type) {
		disk.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, type, type);
		// peek leaves the intent queued for the caller.
		return shadowOf(disk).peekNextStartedActivity();
	}

	/** Taps the file row named so and returns the text of the file handed to the viewer. */
	private static String opened(Activity disk, ListView lv, String name) throws Exception {
		// Clears earlier intents, so the wait below sees only the viewer started by this tap.
		shadowOf(disk).clearNextStartedActivities();
		lv.performItemClick(null, find(lv, name), 0);
		waitUntil(() -> shadowOf(disk).peekNextStartedActivity() != null);
		Intent view = shadowOf(disk).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// content://com.ts.phone.fileProvider/external/<path in the storage>
		File file = new File(Environment.getExternalStorageDirectory(), view.getData().getPath().substring(10));
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void myDiskBrowseUploadAndDownload() throws Exception {
		byte[] bytes = "第二周课堂笔记\n".getBytes(StandardCharsets.UTF_8);
		// the file browser starts at its static ROOT_PATH, the storage of the first test of this JVM
		Field root = SelectLocalFileActivity.class.getDeclaredField("ROOT_PATH");
		// The field is private and static, so it is read by reflection.
		root.setAccessible(true);
		Files.write(new File((String) root.get(null), "up.txt").toPath(), bytes);
		// Ten more files let eleven be picked, two over the limit of 9.
		for (int n = 0; n < 10; n++) {
			Files.write(new File((String) root.get(null), "f" + n + ".txt").toPath(), bytes);
		}
		NetworkDiskListActivity disk = open();
		ListView lv = rows(disk);
		waitUntil(() -> find(lv, "readme.txt") > 0);
		// The folder 教案 is row 1, which the click below opens. Its content replaces the root's, so
		// readme.txt is gone.
		assertEquals(1, find(lv, "教案"));
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "plan.txt") > 0);
		assertEquals(-1, find(lv, "readme.txt"));

		Intent up = upload(disk, 1);
		assertEquals("/1/", up.getStringExtra("path"));
		SelectLocalFileActivity sel = Robolectric.buildActivity(SelectLocalFileActivity.class, up).setup().get();
		ListView files = sel.findViewById(R.id.simple_listview);
		waitUntil(() -> files.getChildCount() > 0);
		for (int n = -1; n < 10; n++) { // up.txt, then 10 more: the last two pass the limit of 9
			for (int i = 0; i < files.getCount(); i++) {
				if ((n < 0 ? "up.txt" : "f" + n + ".txt").equals(((FileInfo) files.getItemAtPosition(i)).getFileName())) {
					files.setSelection(i); // scrolled to, as a user does
					// Lets the scroll be laid out before the row's view is looked up.
					waitUntil(() -> true);
					// Adapter position minus the first visible position gives the child index:
					// position 10 with row 4 at the top is child 6.
					files.performItemClick(files.getChildAt(i - files.getFirstVisiblePosition()), i, i);
				}
			}
		}
		Button confirm = sel.getActionBar().getCustomView().findViewById(R.id.confirmUploadBtn);
		// Of eleven picks, f8 and f9 were refused, so the counter stops at 9 of 9.
		assertEquals("确定(9/9)", confirm.getText());
		confirm.performClick();
		waitUntil(sel::isFinishing);
		assertEquals(2, shadowOf(sel).getResultCode());
		// The disk screen gets the picker's result by hand: code 2 with the picker's data.
		shadowOf(disk).receiveResult(up, 2, shadowOf(sel).getResultIntent());
		waitUntil(() -> find(lv, "up.txt") > 0);
		assertTrue(find(lv, "f7.txt") > 0);
		assertEquals(-1, find(lv, "f8.txt"));
		assertEquals(new String(bytes, StandardCharsets.UTF_8), opened(disk, lv, "up.txt"));
	}

	@Test
	public void downloadsOpenWholeAndApartAndBackClimbsOneFolder() throws Exception {
		NetworkDiskListActivity disk = open();
		ListView lv = rows(disk);
		waitUntil(() -> find(lv, "readme.txt") > 0);
		// the connection drops midway: the part fetched is not kept as the file
		ServerSocket drop = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = drop.accept()) {
				// The request is read first so that the reply answers it.
				s.getInputStream().read(new byte[4096]);
				// This sends one chunk of 3 bytes, "abc". The socket then closes without the
				// terminating zero-size chunk, so the body ends early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
		String plat = ConstantData.WEBPLAT_URL;
		// Pointing WEBPLAT_URL at the local socket sends this one download to the dropping server.
		ConstantData.WEBPLAT_URL = "http://127.0.0.1:" + drop.getLocalPort() + "/";
		lv.performItemClick(null, find(lv, "readme.txt"), 0);
		waitUntil(() -> "文件下载异常，请重新下载！".equals(ShadowToast.getTextOfLatestToast()));
		drop.close();
		// Restored before the second open, so the retry reaches the normal server.
		ConstantData.WEBPLAT_URL = plat;
		// The retry brings the whole file. The cut-off download left nothing that is opened in its
		// place.
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/files/disk/1_1001/2/readme.txt").toPath()),
				StandardCharsets.UTF_8), opened(disk, lv, "readme.txt"));

		// plan.txt of 教案 and plan.txt of 教案/第一周 are two files
		lv.performItemClick(null, find(lv, "教案"), 0);
		waitUntil(() -> find(lv, "第一周") > 0);
		assertEquals("七年级数学教学计划\n第一周: 有理数\n", opened(disk, lv, "plan.txt"));
		lv.performItemClick(null, find(lv, "第一周"), 0);
		waitUntil(() -> find(lv, "周一") > 0);
		assertEquals("第一周教学计划\n周一: 正数和负数\n", opened(disk, lv, "plan.txt"));

		// back from 教案/第一周/周一 climbs one folder at a time
		lv.performItemClick(null, find(lv, "周一"), 0);
		// Opening the empty folder 周一 shows the toast. Each back below climbs exactly one level:
		// first to 第一周, whose rows hold 周一, then to 教案, whose rows hold 第一周.
		waitUntil(() -> "此文件夹下没有子文件".equals(ShadowToast.getTextOfLatestToast()));
		View back = disk.getActionBar().getCustomView().findViewById(R.id.back);
		back.performClick();
		waitUntil(() -> find(lv, "周一") > 0);
		back.performClick();
		waitUntil(() -> find(lv, "第一周") > 0);
	}

	@Test
	public void sharedFolderTakesAPicture() throws Exception {
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "w.png");
		// A media row with only a display name gives the picker one picture. No file exists behind
		// it yet.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		NetworkDiskListActivity disk = open();
		ListView lv = rows(disk);
		waitUntil(() -> find(lv, "readme.txt") > 0); // the own disk's load ends before the tab changes
		disk.getActionBar().getCustomView().findViewById(R.id.share_networkdisk_btn).performClick();
		waitUntil(() -> find(lv, "数学组资料") > 0);
		// Row 1 opens the first folder at each level.
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "第一单元") > 0);
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "notes.txt") > 0);
		assertEquals("Shared notes of the math group.\n", opened(disk, lv, "notes.txt"));

		Intent pick = upload(disk, 0);
		// The picture upload carries the current folder's p_id, which is 1 here.
		assertEquals(1, pick.getLongExtra("p_id", 0));
		SelectPhotoActivity sel = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
		GridView grid = sel.findViewById(R.id.gridview);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		// The grid item is a file path. The file is written there so the upload has bytes to send.
		File png = new File((String) grid.getAdapter().getItem(0));
		png.getParentFile().mkdirs();
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		grid.performItemClick(null, 0, 0);
		sel.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		waitUntil(sel::isFinishing);
		assertEquals(2, shadowOf(sel).getResultCode());
		shadowOf(disk).receiveResult(pick, 2, shadowOf(sel).getResultIntent());
		// The uploaded picture is listed under the file's own name.
		waitUntil(() -> find(lv, png.getName()) > 0);
	}
}
