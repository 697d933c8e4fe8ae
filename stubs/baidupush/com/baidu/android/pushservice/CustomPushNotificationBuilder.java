/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.CustomPushNotificationBuilder): the settings
 * of the notifications shown for pushed notifications (PushManager.setNotificationBuilder keeps it under an
 * id). The layout and view ids are kept; the notification is built with the standard template.
 */
package com.baidu.android.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class CustomPushNotificationBuilder {

	static final String CHANNEL_ID = "baidu_push";

	private final int mLayoutId;
	private final int mIconId;
	private final int mTitleId;
	private final int mTextId;
	private int mFlags = Notification.FLAG_AUTO_CANCEL;
	private int mDefaults;
	private int mStatusbarIcon;
	private int mLayoutDrawable;
	private String mSound;

	public CustomPushNotificationBuilder(int layoutId, int layoutIconId, int layoutTitleId, int layoutTextId) {
		mLayoutId = layoutId;
		mIconId = layoutIconId;
		mTitleId = layoutTitleId;
		mTextId = layoutTextId;
	}

	public void setNotificationFlags(int flags) {
		mFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		mDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		mStatusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawableId) {
		mLayoutDrawable = drawableId;
	}

	public void setNotificationSound(String soundUri) {
		mSound = soundUri;
	}

	/** The notification of a pushed title and text, opening contentIntent when tapped. */
	@SuppressWarnings("deprecation")
	Notification construct(Context context, String title, String text, PendingIntent contentIntent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Notification.Builder b = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(mStatusbarIcon != 0 ? mStatusbarIcon : context.getApplicationInfo().icon)
				.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setDefaults(mDefaults);
		if (mSound != null) {
			b.setSound(Uri.parse(mSound));
		}
		Notification n = b.build();
		n.flags |= mFlags;
		return n;
	}
}
