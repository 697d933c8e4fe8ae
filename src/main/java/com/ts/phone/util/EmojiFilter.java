package com.ts.phone.util;

/**
 * 去掉emoji等四字节字符（服务器数据库不能保存）
 */
public class EmojiFilter {

	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (Character.isSurrogate(c) || c == 0x200D || c == 0xFE0F || c == 0xFE0E) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
