// Stand-in for the old Sina Weibo SDK (Weibo sign-in): a plain stand-in, not the real SDK.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
