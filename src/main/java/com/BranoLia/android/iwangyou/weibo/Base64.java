package com.BranoLia.android.iwangyou.weibo;

import java.nio.charset.StandardCharsets;

/**
 * Base64 文本解码
 */
public class Base64 {
	/** Base64 文本解码为 UTF-8 字符串 */
	public static String decode2Str(String base64) {
		return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
