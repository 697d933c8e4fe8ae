package com.ts.phone;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.ts.phone.activity.SelectPhotoActivity;

/** Base of the tests that pick a picture: a real PNG on the device, chosen through SelectPhotoActivity. */
public abstract class PhotoPicking extends AppTestBase {
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/** Writes a 1x1 PNG into the device's Pictures folder; returns its absolute path. */
	public static String writePng(String name) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The result of mkdirs is not checked: it is false when the folder already exists.
		dir.mkdirs();
		File f = new File(dir, name);
		// Overwrites any earlier file of the same name.
		Files.write(f.toPath(), Base64.getDecoder().decode(PNG));
		return f.getAbsolutePath();
	}

	/** Follows the SelectPhotoActivity the host started, ticks the picture, confirms and hands the result back. */
	protected static void pickPhoto(Activity host, String path) {
		Intent pick = shadowOf(host).getNextStartedActivity();
		SelectPhotoActivity sel = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
		GridView grid = sel.findViewById(R.id.gridview);
		// The gallery fills asynchronously.
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Grid items are absolute paths, compared with what writePng returned.
			if (path.equals(grid.getAdapter().getItem(i))) {
				// No break, so every entry equal to the path is clicked.
				grid.performItemClick(null, i, i);
			}
		}
		sel.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		// Robolectric does not pass results between activities, so the picker's result is handed
		// back by hand.
		shadowOf(host).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		// Runs the work onActivityResult posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list inside the screen's PullToRefreshListView (its rows start at position 1, after the header). */
	protected static ListView rows(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Position of the row whose field has the value, or -1. */
	protected static int find(ListView lv, String field, String value) {
		ListAdapter a = lv.getAdapter();
		// A null adapter gives -1.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object row = a.getItem(i);
			// String.valueOf lets numeric fields match their text, so qid 1 matches "1". A missing
			// field reads as "null".
			if (row instanceof Map && value.equals(String.valueOf(((Map<?, ?>) row).get(field)))) {
				return i;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> row(ListView lv, String field, String value) {
		int i = find(lv, field, value);
		return i < 0 ? null : (Map<String, Object>) lv.getAdapter().getItem(i);
	}
}
