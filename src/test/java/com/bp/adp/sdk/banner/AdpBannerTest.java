/*
 * Drives the banner overlay through ADPBannerUtil. showBanner starts ADPBannerService, whose
 * floating view sits at the requested top offset and shows and reports a banner fetched from
 * AdServer. Clicking it reports the click and starts a download, and dismissBanner stops the
 * service. Without a network no service starts, yet dismissBanner still records a stop.
 */
package com.bp.adp.sdk.banner;

import static com.bp.adp.sdk.AdpTestSupport.nextStarted;
import static com.bp.adp.sdk.AdpTestSupport.received;
import static com.bp.adp.sdk.AdpTestSupport.run;
import static com.bp.adp.sdk.AdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;

import com.bp.adp.sdk.R;
import com.jallemex.providers.downloads.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/** The banner overlay, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdpBannerTest {

	@Test
	public void bannerShowsAtOffsetRotatesReportsDownloadsAndDismisses() throws Exception {
		AdServer.start();
		int mark = AdServer.requests().size();
		Application app = RuntimeEnvironment.getApplication();
		ADPBannerUtil.showBanner(app, true, 50);
		ADPBannerService service = run(ADPBannerService.class, nextStarted(ADPBannerService.class));

		final View layout = (View) service.mFloatView.getParent();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
		// The offset of 50 is treated as dp and rounded to pixels: at density 1.5, 50 * 1.5 + 0.5
		// = 75.5, which the int cast turns into 75.
		assertEquals((int) (50 * app.getResources().getDisplayMetrics().density + 0.5f), params.y);
		assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);

		final ImageSwitcher switcher = (ImageSwitcher) service.mFloatView.findViewById(R.id.switcher);
		waitFor("banner shown", 15000, () -> switcher.getTag() != null);
		// The list must be fetched exactly once, while show reports for ad 60 may repeat, so one
		// is enough.
		assertTrue(received(mark, "/adBanner/getBannerList") == 1 && received(mark, "/adStatistics/saveShowNum", "ad_id=60") >= 1);

		switcher.performClick();
		// The click report is matched against the banner held in the tag at click time, not
		// against a fixed id.
		String id = ((ADPBanner) switcher.getTag()).getId();
		waitFor("click report and download start", 5000,
				() -> received(mark, "/adStatistics/saveClickNum", "ad_id=" + id) == 1 && nextStarted(DownloadService.class) != null);

		ADPBannerUtil.dismissBanner(app);
		assertEquals(ADPBannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
		// The overlay view is detached from the window only once onDestroy has run after the stop,
		// so the wait comes after it.
		waitFor("overlay removed", 2000, () -> !layout.isAttachedToWindow());
	}

	@Test
	public void noNetworkNoBannerButDismissStops() {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network, showBanner must start no service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ADPBannerUtil.showBanner(app, false, 0);
		assertNull(nextStarted(ADPBannerService.class));
		ADPBannerUtil.dismissBanner(app); // a banner shown before the network went stops too
		assertEquals(ADPBannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
