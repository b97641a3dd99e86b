/*
 * Drives the interstitial end to end under Robolectric. ADPCommonService starts ADPTableAdService,
 * whose image switcher shows an ad fetched from AdServer. A click on it reports to the server and
 * downloads the ad's APK through DownloadService. The close view stops the service, and emptying
 * the running-process list then leads to one more service stop.
 */
package com.bp.adp.chapin;

import static com.bp.adp.sdk.AdpTestSupport.downloadsAtPath;
import static com.bp.adp.sdk.AdpTestSupport.nextStarted;
import static com.bp.adp.sdk.AdpTestSupport.received;
import static com.bp.adp.sdk.AdpTestSupport.run;
import static com.bp.adp.sdk.AdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.bp.adp.sdk.R;
import com.jallemex.providers.downloads.DownloadService;
import com.jallemex.providers.entry.DownloadEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import adserver.AdServer;

/** The interstitial opened by ADPCommonService, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdpChapinTest {

	@Test
	public void foregroundOpensAdThatShowsReportsDownloadsAndCloses() throws Exception {
		AdServer.start();
		downloadsAtPath();
		// received scans the log from this index on: if earlier tests left 12 requests, only
		// entries 12 and later count.
		int mark = AdServer.requests().size();
		Application app = RuntimeEnvironment.getApplication();
		ADPCommonService common = Robolectric.buildService(ADPCommonService.class).create().get();
		// A one-element array lets the lambda hand back the intent it found, because lambdas can
		// capture only effectively final locals.
		final Intent[] table = new Intent[1];
		// Each poll drains started services until one for ADPTableAdService appears, dropping any
		// others met on the way.
		waitFor("interstitial service started", 3000, () -> (table[0] = nextStarted(ADPTableAdService.class)) != null);
		ADPTableAdService service = run(ADPTableAdService.class, table[0]);

		final ImageSwitcher switcher = (ImageSwitcher) service.mFloatView.findViewById(R.id.chapin_switcher);
		waitFor("ad image shown", 15000, () -> switcher.getTag() != null);
		assertNotNull(((ImageView) switcher.getCurrentView()).getDrawable());
		assertTrue(received(mark, "/adTable/getTableList") == 1 && received(mark, "/adStatistics/saveShowNum", "ad_id=701") >= 1);

		switcher.performClick();
		// Because of the &&, nextStartedDownload is called only once the single click report is
		// logged. It also runs the DownloadService it finds, so the download proceeds.
		waitFor("click report and download start", 5000, () -> received(mark, "/adStatistics/saveClickNum", "ad_id=701") == 1
				&& nextStartedDownload(app));
		final File apk = new File(DownloadEntry.PATH + "701.apk");
		// File.length is 0 until the file exists, so this waits for the whole 64 * 1024 = 65536
		// bytes.
		waitFor("apk downloaded", 10000, () -> apk.length() == 64 * 1024);

		service.mFloatView.findViewById(R.id.close_textview).performClick();
		assertEquals(ADPTableAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// back in the background: the common service stops the interstitial
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		waitFor("stopped in background", 3000, () -> shadowOf(app).getNextStoppedService() != null);
		common.onDestroy();
		service.onDestroy();
	}

	private static boolean nextStartedDownload(Application app) {
		Intent intent = nextStarted(DownloadService.class);
		if (intent != null) {
			run(DownloadService.class, intent);
		}
		return intent != null;
	}
}
