/*
 * Walks the recommend wall opened by AdpMain.showRecommendWall. The app list fetched from AdServer
 * fills the ListView. Each row's StartGameButton downloads the APK when nothing is there, starts
 * an install intent once a valid APK sits at the download path, and launches a game that is
 * installed. The button belongs to its game, so the same instance comes back when that game's row
 * is bound again.
 */
package com.bp.adp.sdk;

import static com.bp.adp.sdk.AdpTestSupport.downloadsAtPath;
import static com.bp.adp.sdk.AdpTestSupport.nextStarted;
import static com.bp.adp.sdk.AdpTestSupport.received;
import static com.bp.adp.sdk.AdpTestSupport.run;
import static com.bp.adp.sdk.AdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.BranoLia.android.iwangyou.weibo.StartGameButton;
import com.jallemex.providers.downloads.DownloadService;
import com.jallemex.providers.entry.DownloadEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import adserver.AdServer;

/** The recommend wall and its start buttons (download, APK present, installed), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdpRecommendTest {

	@Test
	public void wallListsAppsAndButtonsDownloadInstallOrOpen() throws Exception {
		AdServer.start();
		downloadsAtPath();
		int mark = AdServer.requests().size();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdpMain.showRecommendWall(host);
		// showRecommendWall only records the activity start, so the wall is built from that
		// intent.
		Intent wall = shadowOf(host).getNextStartedActivity();
		RecommendActivity act = Robolectric.buildActivity(RecommendActivity.class, wall).setup().get();
		assertEquals("推荐", ((TextView) act.findViewById(R.id.tv_title)).getText().toString());

		final ListView list = (ListView) act.findViewById(R.id.lv_recommend);
		// the reply changes the list's data only on the main thread, where it is also notified
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The loop above ran until something was posted to the main looper; until the looper runs
		// it, the adapter must still be empty.
		assertEquals(0, list.getAdapter().getCount());
		waitFor("app list", 10000, () -> list.getChildCount() > 0);
		// received matches substrings of each logged request line, so the method, path and
		// platform parameter are checked together.
		assertEquals(1, received(mark, "POST https /index.php/ads/adApps/getAdAppsList", "platform=2"));
		assertEquals(2, list.getAdapter().getCount()); // the element without a size is skipped
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		assertEquals("三国战记", text(row, R.id.tv_name));
		assertEquals("经典三国策略", text(row, R.id.tv_note));
		assertEquals("大小： 12.5MB", text(row, R.id.tv_size));
		// The fourth child of gm_item is the StartGameButton; the cast fails if the layout puts
		// anything else there.
		final StartGameButton first = (StartGameButton) ((ViewGroup) row.findViewById(R.id.gm_item)).getChildAt(3);
		assertEquals("下载", first.getText().toString());

		// not installed, no APK: downloads, and the button follows the download
		first.performClick();
		// The click only records the service start; running that start lets the download reach the
		// 501.apk file.
		run(DownloadService.class, nextStarted(DownloadService.class));
		final File apk = new File(DownloadEntry.PATH + "501.apk");
		waitFor("download finished", 10000, () -> "打开".equals(first.getText().toString()));
		// The label has already turned to 打开, and the file must then hold all 64 * 1024 = 65536
		// bytes.
		assertEquals(64 * 1024, apk.length());

		// a valid APK present: installs it
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.example.game501";
		archive.versionName = "1.0";
		// Archive info registered for this path makes the package manager treat the downloaded
		// file as a valid APK for com.example.game501.
		shadowOf(act.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		while (shadowOf(act.getApplication()).getNextStartedService() != null) {
			// drop the starts made by the download above
		}
		first.performClick();
		// The install goes through an ACTION_VIEW activity with the package-archive type, and no
		// new download may start.
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(nextStarted(DownloadService.class));

		// installed: opens it
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game502";
		installed.versionName = "2.0";
		shadowOf(act.getPackageManager()).installPackage(installed);
		ComponentName main = new ComponentName("com.example.game502", "com.example.game502.Main");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity for the installed package lets its launch intent resolve to main.
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// The second row holds game 502, which the click must open rather than download.
		ViewGroup row2 = (ViewGroup) list.getChildAt(1);
		((ViewGroup) row2.findViewById(R.id.gm_item)).getChildAt(3).performClick();
		assertEquals(main, shadowOf(act).getNextStartedActivity().getComponent());
		assertNull(nextStarted(DownloadService.class));

		// the same game bound into another row takes its button along
		ViewGroup again = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.gm_item);
		// getView with no view to reuse still hands back the first row's button, not a new one.
		assertSame(first, again.getChildAt(3));

		act.findViewById(R.id.tv_go_back).performClick();
		assertTrue(act.isFinishing());
	}

	private static String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
