/*
 * Checks the QQ weibo and Qzone share classes by waiting for their "Tencent"-tagged log messages
 * and parsing the JSON that follows each message prefix. The tests cover a picture upload with no
 * session, the defaults Qzone sharing fills in, and the title substitution one share class
 * applies.
 */
package com.BranoLia.android.iwangyou.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareQQTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/** The Tencent stand-in logs what it was asked; waits for a message with that prefix. */
	static String awaitTencent(String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tencent"))
				if (item.msg.startsWith(prefix))
					return item.msg.substring(prefix.length());
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void uploadLogsInWhenNoSession() throws Exception {
		final boolean[] verified = {false};
		QQWeiBoAPI api = new QQWeiBoAPI(act);
		api.setmBindingInterface(new BindingInterface() {
			public void verifySucc() {
				verified[0] = true;
			}
		});
		// With no session, the upload must first try to log in. That login is cancelled, so
		// verifySucc must never run.
		api.doUploadPic(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "pic", true);
		assertEquals("all: cancelled", awaitTencent("login "));
		assertFalse(verified[0]);
	}

	@Test
	public void qqZoneFillsDefaults() throws Exception {
		// An empty title and a null target URL are replaced by defaults, and the single image URL
		// is sent as a one-element array.
		new QQZoneAPI(act).publicToQQZone("", "desc", null, "http://img.example/a.png");
		JSONObject p = new JSONObject(awaitTencent("shareToQzone "));
		assertEquals("爱网游", p.getString("title"));
		assertEquals("desc", p.getString("summary"));
		assertEquals("http://gameportal.example", p.getString("targetUrl"));
		assertEquals("http://img.example/a.png", p.getJSONArray("imageUrl").getString(0));
	}

	@Test
	public void qqZoneShareSubstitutesTitle() throws Exception {
		// The word "title" in the summary is replaced with the first argument: "Play title now"
		// with "X" gives "Play X now". An empty image URL yields an empty array, and req_type 1 is
		// sent.
		new QQZoneShareAPI(act).publicToQQZone("X", "Play title now", null, "");
		String json = awaitTencent("shareToQzone ");
		assertNotNull(json);
		JSONObject p = new JSONObject(json);
		assertEquals("Play X now", p.getString("summary"));
		assertEquals("", p.getString("targetUrl"));
		assertEquals(1, p.getInt("req_type"));
		assertEquals(0, p.getJSONArray("imageUrl").length());
	}
}
