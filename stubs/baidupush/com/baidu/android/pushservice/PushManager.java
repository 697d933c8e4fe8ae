/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager). The cloud service is not
 * rebuilt: its answers are sent at once as ACTION_RECEIVE broadcasts to the app's own package, where the
 * app's PushMessageReceiver hands them to its callbacks (see PushMessageReceiver). The binding (app id from
 * the api key, user id and channel id generated once per install) and the tags are kept in the shared
 * preferences "baidu_push_stand_in".
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushManager {

	static final String PREFS = "baidu_push_stand_in";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";
	private static final String KEY_TAGS = "tags";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SparseArray<CustomPushNotificationBuilder> BUILDERS = new SparseArray<CustomPushNotificationBuilder>();

	/** Binds this install to the push service: answers with onBind (the channel id stays the same per install). */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent answer = answer(context, PushConstants.METHOD_BIND);
		if (TextUtils.isEmpty(apiKey)) {
			answer.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_NO_API_KEY);
		} else {
			SharedPreferences sp = prefs(context);
			if (!sp.contains(KEY_CHANNEL_ID)) {
				sp.edit().putString(KEY_USER_ID, digits(18)).putString(KEY_CHANNEL_ID, digits(19)).apply();
			}
			answer.putExtra(PushConstants.EXTRA_APP_ID, String.valueOf(apiKey.hashCode() & 0x7fffffff))
					.putExtra(PushConstants.EXTRA_USER_ID, sp.getString(KEY_USER_ID, null))
					.putExtra(PushConstants.EXTRA_CHANNEL_ID, sp.getString(KEY_CHANNEL_ID, null));
		}
		context.sendBroadcast(answer);
	}

	/** Takes up the push service after stopWork: the stand-in service never stops, so there is nothing to do. */
	public static void resumeWork(Context context) {
	}

	public static void listTags(Context context) {
		context.sendBroadcast(answer(context, PushConstants.METHOD_LIST_TAGS)
				.putStringArrayListExtra(PushConstants.EXTRA_TAGS, new ArrayList<String>(tags(context))));
	}

	public static void setTags(Context context, List<String> tags) {
		Set<String> kept = tags(context);
		ArrayList<String> success = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags) {
				kept.add(tag);
				success.add(tag);
			}
		}
		prefs(context).edit().putStringSet(KEY_TAGS, kept).apply();
		context.sendBroadcast(answer(context, PushConstants.METHOD_SET_TAGS)
				.putStringArrayListExtra(PushConstants.EXTRA_SUCCESS_TAGS, success)
				.putStringArrayListExtra(PushConstants.EXTRA_FAIL_TAGS, new ArrayList<String>()));
	}

	/** Deletes the tags: those that were set succeed, the others fail. */
	public static void delTags(Context context, List<String> tags) {
		Set<String> kept = tags(context);
		ArrayList<String> success = new ArrayList<String>();
		ArrayList<String> fail = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags) {
				(kept.remove(tag) ? success : fail).add(tag);
			}
		}
		prefs(context).edit().putStringSet(KEY_TAGS, kept).apply();
		context.sendBroadcast(answer(context, PushConstants.METHOD_DEL_TAGS)
				.putStringArrayListExtra(PushConstants.EXTRA_SUCCESS_TAGS, success)
				.putStringArrayListExtra(PushConstants.EXTRA_FAIL_TAGS, fail));
	}

	public static void setNotificationBuilder(Context context, int notificationBuilderId,
			CustomPushNotificationBuilder notificationBuilder) {
		BUILDERS.put(notificationBuilderId, notificationBuilder);
	}

	/** The builder set under the id, or a default one. */
	static CustomPushNotificationBuilder getNotificationBuilder(int id) {
		CustomPushNotificationBuilder b = BUILDERS.get(id);
		return b != null ? b : new CustomPushNotificationBuilder(0, 0, 0, 0);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static Set<String> tags(Context context) {
		return new HashSet<String>(prefs(context).getStringSet(KEY_TAGS, new HashSet<String>()));
	}

	private static Intent answer(Context context, String method) {
		return new Intent(PushConstants.ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra(PushConstants.EXTRA_METHOD, method).putExtra(PushConstants.EXTRA_ERROR_CODE, 0)
				.putExtra(PushConstants.EXTRA_REQUEST_ID, digits(9));
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append(1 + RANDOM.nextInt(9));
		while (sb.length() < n) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
