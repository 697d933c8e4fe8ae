package com.ts.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.NetworkDiskListActivity;
import com.ts.phone.activity.SelectLocalFileActivity;
import com.ts.phone.activity.SelectPhotoActivity;
import com.ts.phone.model.FileInfo;

/** Network disk (issue 21): browse my disk and a shared folder, upload a file and a picture, download. */
public class DiskTest extends AppTestBase {
	private static ListView rows(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Position of the row named so (rows start at 1, after the header), or -1. */
	private static int find(ListView lv, String name) {
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				return i;
			}
		}
		return -1;
	}

	private NetworkDiskListActivity open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		loginAs("t1001");
		return Robolectric.buildActivity(NetworkDiskListActivity.class).setup().get();
	}

	/** Clicks the upload button and the action sheet's entry (0 pictures, 1 files); returns the started intent. */
	private static Intent upload(Activity disk, int type) {
		disk.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertButtonListView)).performItemClick(null, type, type);
		return shadowOf(disk).peekNextStartedActivity();
	}

	@Test
	public void myDiskBrowseUploadAndDownload() throws Exception {
		byte[] bytes = "第二周课堂笔记\n".getBytes(StandardCharsets.UTF_8);
		// the file browser starts at its static ROOT_PATH, the storage of the first test of this JVM
		Field root = SelectLocalFileActivity.class.getDeclaredField("ROOT_PATH");
		root.setAccessible(true);
		Files.write(new File((String) root.get(null), "up.txt").toPath(), bytes);
		NetworkDiskListActivity disk = open();
		ListView lv = rows(disk);
		waitUntil(() -> find(lv, "readme.txt") > 0);
		assertEquals(1, find(lv, "教案"));
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "plan.txt") > 0);
		assertEquals(-1, find(lv, "readme.txt"));

		Intent up = upload(disk, 1);
		assertEquals("/1/", up.getStringExtra("path"));
		SelectLocalFileActivity sel = Robolectric.buildActivity(SelectLocalFileActivity.class, up).setup().get();
		ListView files = sel.findViewById(R.id.simple_listview);
		waitUntil(() -> files.getChildCount() > 0);
		for (int i = 0; i < files.getCount(); i++) {
			if ("up.txt".equals(((FileInfo) files.getItemAtPosition(i)).getFileName())) {
				files.performItemClick(files.getChildAt(i), i, i);
			}
		}
		sel.getActionBar().getCustomView().findViewById(R.id.confirmUploadBtn).performClick();
		waitUntil(sel::isFinishing);
		assertEquals(2, shadowOf(sel).getResultCode());
		shadowOf(disk).receiveResult(up, 2, shadowOf(sel).getResultIntent());
		waitUntil(() -> find(lv, "up.txt") > 0);

		shadowOf(disk).clearNextStartedActivities();
		lv.performItemClick(null, find(lv, "up.txt"), 0);
		waitUntil(() -> shadowOf(disk).peekNextStartedActivity() != null);
		Intent view = shadowOf(disk).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File local = new File(Environment.getExternalStorageDirectory(), "tsphone/Disk/MyDisk/up.txt");
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void sharedFolderTakesAPicture() throws Exception {
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "w.png");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		NetworkDiskListActivity disk = open();
		ListView lv = rows(disk);
		waitUntil(() -> find(lv, "readme.txt") > 0); // the own disk's load ends before the tab changes
		disk.getActionBar().getCustomView().findViewById(R.id.share_networkdisk_btn).performClick();
		waitUntil(() -> find(lv, "数学组资料") > 0);
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "第一单元") > 0);
		lv.performItemClick(null, 1, 1);
		waitUntil(() -> find(lv, "notes.txt") > 0);

		Intent pick = upload(disk, 0);
		assertEquals(1, pick.getLongExtra("p_id", 0));
		SelectPhotoActivity sel = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
		GridView grid = sel.findViewById(R.id.gridview);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		File png = new File((String) grid.getAdapter().getItem(0));
		png.getParentFile().mkdirs();
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		grid.performItemClick(null, 0, 0);
		sel.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		waitUntil(sel::isFinishing);
		assertEquals(2, shadowOf(sel).getResultCode());
		shadowOf(disk).receiveResult(pick, 2, shadowOf(sel).getResultIntent());
		waitUntil(() -> find(lv, png.getName()) > 0);
	}
}
