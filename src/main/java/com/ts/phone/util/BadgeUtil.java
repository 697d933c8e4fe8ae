package com.ts.phone.util;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标:角标由桌面程序显示,这里记下数目并以广播告知桌面
 */
public class BadgeUtil {
	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	public static int badgeCount = 0;

	public static void setBadgeCount(Context context, int count) {
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", "com.ts.phone.activity.StartActivity");
		context.sendBroadcast(intent);
	}

	public static void resetBadgeCount(Context context) {
		badgeCount = 0;
		setBadgeCount(context, 0);
	}
}
