/*
 * Stand-in for kobjects' Base64 (shipped with ksoap2-android): decodes a Base64 text.
 */
package org.kobjects.base64;

public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
