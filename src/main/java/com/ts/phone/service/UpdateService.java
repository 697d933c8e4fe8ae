package com.ts.phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.ts.phone.R;

import java.io.File;

/**
 * 下载新版本APK(extra url)到外部存储，通知栏显示进度，下载完成后启动安装
 */
public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	private static final String CHANNEL_ID = "update";
	private static final int NOTIFICATION_ID = 1001;
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private NotificationManager notificationManager;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing url stops the service without downloading.
		String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		initNotification();
		// The file is named after the last path segment, in the external storage root. A url
		// ending "/app.apk" gives app.apk, and any query string stays in the name.
		File apk = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
		Log.d(TAG, "download " + url + " -> " + apk);
		new HttpUtils().download(url, apk.getAbsolutePath(), false, false, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (total <= 0)
					return; // 总长度未知，不显示进度
				// The percent is computed in long before the cast, so current * 100 cannot
				// overflow int. For example, 5,000,000 of 20,000,000 bytes gives 25.
				builder.setProgress(100, (int) (current * 100 / total), false)
						.setContentText((current * 100 / total) + "%");
				notificationManager.notify(NOTIFICATION_ID, builder.build());
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Progress (0, 0) removes the bar and leaves only the text.
				builder.setProgress(0, 0, false).setContentText("下载完成");
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				install(responseInfo.result);
				stopSelf();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.d(TAG, "下载失败：" + msg);
				builder.setProgress(0, 0, false).setContentText("下载失败");
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				Toast.makeText(UpdateService.this, "更新下载失败", Toast.LENGTH_SHORT).show();
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void initNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// API 26 and later needs a channel before notifying. Creating it again with the same id is
		// harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "软件更新",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name) + " 正在下载")
				.setProgress(100, 0, false).setOngoing(false);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(this, "com.ts.phone.fileProvider", apk);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		intent.setDataAndType(uri, APK_TYPE);
		// NEW_TASK is needed to start an activity from a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
