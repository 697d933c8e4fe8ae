/*
 * Runtime-permission checks that report every permission as granted below Android 6.0 (API 23),
 * where permissions are granted at install time. It also holds request codes and a lookup from a
 * request code to a short display name.
 */
package com.ts.phone.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {
	public static final int PERMISSIONS_REQUEST_COMMON=0;
	public static final int PERMISSIONS_REQUEST_CAMERA=1;
	public static final int PERMISSIONS_REQUEST_STORAGE=2;
	
	public static boolean isGranted(Context context, String permission) {  
	    return !isMarshmallow() || isGranted_(context, permission);  
	}  
	/**判断权限集合是否都已授予*/
	public static boolean isGranted(Context context, String[] permission) {  
		boolean result=true;
		for (int i = 0; i < permission.length; i++) {
			// Stops at the first denied permission; an empty array yields true.
			if (isMarshmallow() && !isGranted_(context, permission[i])) {  
				result=false;
				break;  
			}
		}
	    return result;  
	}  

	private static boolean isGranted_(Context context, String permission) {  
	    return ActivityCompat.checkSelfPermission(context, permission)  
	            == PackageManager.PERMISSION_GRANTED;  
	}  

	/**检查android6.0权限问题*/  
	private static boolean isMarshmallow() {  
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;  
	}  
	
	public static String getPermissionName(int requestCode) {
		// This default name covers PERMISSIONS_REQUEST_COMMON and any other unlisted code.
		String strName="相应";
		switch (requestCode) {
		case PERMISSIONS_REQUEST_CAMERA:
			strName="相机";
			break;
		case PERMISSIONS_REQUEST_STORAGE:
			strName="存储";
			break;
		}
		return strName;
	}
}
