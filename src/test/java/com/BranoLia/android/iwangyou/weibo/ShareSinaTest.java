/*
 * Exercises SinaWeiBoAPI login, posting and logout under Robolectric. Results are read from
 * toasts, from log entries under the StatusesAPI and "111" tags, and from CookieManager.
 */
package com.BranoLia.android.iwangyou.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareSinaTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
	private final SinaWeiBoAPI api = new SinaWeiBoAPI(act);

	@Test
	public void loginInIsCancelledBySignedOutService() {
		// Login ends in cancellation, which shows up as the "Auth cancel" toast once the main
		// looper runs.
		api.loginIn("hello");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Auth cancel", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pubToSinaWithoutTokenFails() throws Exception {
		api.pubToSina(null, "hello");
		// The failure toast comes from another thread, so the test polls for up to about 5
		// seconds.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
			Thread.sleep(50);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postAfterAuthorizationSendsTheSharedBitmap() throws Exception {
		// Posting before a token exists must keep the bitmap and text until authorization
		// completes.
		api.pubToSina(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), "hello"); // no token yet
		Bundle token = new Bundle();
		token.putString("access_token", "t");
		token.putString("expires_in", "3600");
		// Completing authorization with an access token and expiry must send the post that was
		// held back.
		api.new AuthDialogListener(act).onComplete(token);
		String post = null;
		// Keeps the last StatusesAPI message. "pic=3x2" shows the original 3x2 bitmap was the one
		// uploaded.
		for (int i = 0; i < 100 && post == null; i++, Thread.sleep(50))
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatusesAPI"))
				post = item.msg;
		assertEquals("upload hello pic=3x2", post);
	}

	@Test
	public void loginOutEndsSessionAndClearsCookies() {
		CookieManager.getInstance().setCookie("http://weibo.example", "sid=1");
		api.loginOut();
		// Logout must clear cookies and log an "endSession onError" message under tag "111".
		assertNull(CookieManager.getInstance().getCookie("http://weibo.example"));
		boolean ended = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("111"))
			ended |= item.msg.startsWith("endSession onError");
		assertTrue(ended);
	}
}
