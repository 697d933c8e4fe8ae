package com.ts.phone.util;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * @return 32位小写十六进制的MD5值
	 */
	public static String md5s(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
