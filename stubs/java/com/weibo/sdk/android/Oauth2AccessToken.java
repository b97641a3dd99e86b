// Stand-in for the old Sina Weibo SDK (Weibo sign-in): a plain stand-in, not the real SDK.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String mToken;
	private long mExpiresTime;

	/** expiresIn: seconds from now, as the OAuth response gives it. */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}
}
