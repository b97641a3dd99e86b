// Stand-in for the old Sina Weibo SDK (Weibo sign-in): a plain stand-in, not the real SDK.
// endSession without a valid token fails through onError.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI {
	private Oauth2AccessToken mToken;

	public AccountAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void endSession(RequestListener listener) {
		if (mToken == null || !mToken.isSessionValid()) {
			listener.onError(new WeiboException("endSession: no valid access token"));
			return;
		}
		listener.onComplete("{}");
	}
}
