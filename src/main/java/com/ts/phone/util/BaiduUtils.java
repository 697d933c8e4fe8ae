package com.ts.phone.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class BaiduUtils {
	private static final String TAG = "BaiduUtils";

	/** 记录是否已绑定百度推送 */
	public static void setBind(Context context, boolean bind) {
		context.getSharedPreferences("pushFile", 0).edit().putBoolean("bind_flag", bind).commit();
	}

	/** 读取AndroidManifest中的meta-data */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetaValue: " + e.getMessage());
			return null;
		}
	}
}
