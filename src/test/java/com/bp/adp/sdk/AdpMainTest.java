/*
 * Checks the launch of MainActivity against the local AdServer. The WebView loads the bundled
 * load.html, the ids are stored in PrefUtil, appStart and the version update are each reported
 * exactly once, and ADPCommonService is started. A second test checks getIsShowApp with the server
 * up and then down.
 */
package com.bp.adp.sdk;

import static com.bp.adp.sdk.AdpTestSupport.nextStarted;
import static com.bp.adp.sdk.AdpTestSupport.received;
import static com.bp.adp.sdk.AdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.BranoLia.android.iwangyou.weibo.PrefUtil;
import com.bp.adp.chapin.ADPCommonService;
import com.evtemex.raiders.MainActivity;
import com.evtemex.raiders.Start;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/** The launch and getIsShowApp, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdpMainTest {

	/**
	 * Runs once for the whole class, so each test must leave the server running for whichever test
	 * comes next.
	 */
	@BeforeClass
	public static void server() {
		AdServer.start();
	}

	@Test
	public void launchShowsPageStoresIdsReportsStartAndStartsService() throws Exception {
		int mark = AdServer.requests().size();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		// setup takes the activity through create, start and resume with the launcher intent, as a
		// home-screen launch would.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		final WebView web = Start.findWebView(activity.getWindow().getDecorView());
		waitFor("load.html", 5000, () -> "file:///android_asset/www/load.html".equals(shadowOf(web).getLastLoadedUrl()));
		PrefUtil prefs = PrefUtil.instance(activity);
		assertEquals("1001", prefs.getPref("gameid"));
		assertEquals("2001", prefs.getPref("channelid"));
		assertEquals("2001", prefs.getPref("productid"));
		// Exactly one of each is required, so a duplicate report makes the wait time out.
		waitFor("appStart and update", 10000, () -> received(mark, "/appsUser/appStart", "product_id=2001", "version=1.0") == 1
				&& received(mark, "/adApps/updateAdAppsVersion", "product_id=2001", "version=1.0") == 1);
		assertNotNull(nextStarted(ADPCommonService.class));
	}

	@Test
	public void isShowAppReturnsServerTextOrEmptyWhenDown() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("1", AdpMain.getIsShowApp(app));
		AdServer.stop();
		try {
			assertEquals("", AdpMain.getIsShowApp(app));
		} finally {
			// Restarted in finally so that a failed assertion still leaves the server up for the
			// other test.
			AdServer.start();
		}
	}
}
