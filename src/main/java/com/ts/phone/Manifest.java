package com.ts.phone;

/**
 * String constants holding the full permission names this package refers to.
 */
public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String phone = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.ts.phone";
    }
}
