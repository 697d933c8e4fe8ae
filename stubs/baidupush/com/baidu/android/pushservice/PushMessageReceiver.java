/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushMessageReceiver): the BroadcastReceiver
 * the app extends. It hands each broadcast to a callback (names of extras in PushConstants):
 *  - ACTION_MESSAGE "com.baidu.android.pushservice.action.MESSAGE":
 *      a pass-through message: extras "message" (String) and "custom_content" (String, may be absent)
 *        -> onMessage(context, message, customContent);
 *      a notification (extra "notification_title" present, with "notification_content", "custom_content" and
 *      optionally "notification_builder_id" (int, default 0)): the notification is posted to the
 *      NotificationManager (built by the CustomPushNotificationBuilder set for that id; tapping it sends the
 *      CLICK broadcast below with the same extras) -> onNotificationArrived(context, title, content, customContent).
 *  - ACTION_RECEIVE "com.baidu.android.pushservice.action.RECEIVE" (the answers PushManager sends): extra
 *      "method" and "error_code" (int), "request_id"; "bind": "appid", "user_id", "channel_id" -> onBind;
 *      "unbind" -> onUnbind; "set_tags" / "del_tags": "success_tags", "fail_tags" (String ArrayLists)
 *      -> onSetTags / onDelTags; "list_tags": "tags" (String ArrayList) -> onListTags.
 *  - ACTION_NOTIFICATION_CLICK "com.baidu.android.pushservice.action.notification.CLICK": extras
 *      "notification_title", "notification_content", "custom_content" -> onNotificationClicked.
 */
package com.baidu.android.pushservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	private static int sNotificationId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String custom = intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT);
		String title = intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_TITLE);
		String content = intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT);
		if (PushConstants.ACTION_MESSAGE.equals(action)) {
			if (title == null) {
				onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE), custom);
			} else {
				postNotification(context, intent, title, content);
				onNotificationArrived(context, title, content, custom);
			}
		} else if (PushConstants.ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, title, content, custom);
		} else if (PushConstants.ACTION_RECEIVE.equals(action)) {
			dispatchAnswer(context, intent);
		}
	}

	private void dispatchAnswer(Context context, Intent intent) {
		String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
		int error = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
		String requestId = intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID);
		List<String> success = intent.getStringArrayListExtra(PushConstants.EXTRA_SUCCESS_TAGS);
		List<String> fail = intent.getStringArrayListExtra(PushConstants.EXTRA_FAIL_TAGS);
		if (PushConstants.METHOD_BIND.equals(method)) {
			onBind(context, error, intent.getStringExtra(PushConstants.EXTRA_APP_ID),
					intent.getStringExtra(PushConstants.EXTRA_USER_ID),
					intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), requestId);
		} else if (PushConstants.METHOD_UNBIND.equals(method)) {
			onUnbind(context, error, requestId);
		} else if (PushConstants.METHOD_SET_TAGS.equals(method)) {
			onSetTags(context, error, success, fail, requestId);
		} else if (PushConstants.METHOD_DEL_TAGS.equals(method)) {
			onDelTags(context, error, success, fail, requestId);
		} else if (PushConstants.METHOD_LIST_TAGS.equals(method)) {
			onListTags(context, error, intent.getStringArrayListExtra(PushConstants.EXTRA_TAGS), requestId);
		}
	}

	private static void postNotification(Context context, Intent pushed, String title, String content) {
		int id = sNotificationId++;
		Intent click = new Intent(PushConstants.ACTION_NOTIFICATION_CLICK).setPackage(context.getPackageName())
				.putExtras(pushed.getExtras());
		PendingIntent pi = PendingIntent.getBroadcast(context, id, click,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		CustomPushNotificationBuilder builder = PushManager
				.getNotificationBuilder(pushed.getIntExtra(PushConstants.EXTRA_NOTIFICATION_BUILDER_ID, 0));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.construct(context, title, content, pi));
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description,
			String customContentString);
}
