package com.bp.adp.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jallemex.providers.entry.DownloadEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

/** Shared steps of the ad SDK tests: the stand-in's log, waiting on the main looper, started services. */
public class AdpTestSupport {

	/** Lets the main looper run (100 ms of its clock per step) until done is true. */
	public static void waitFor(String what, long millis, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Requests the stand-in received after the first mark ones that contain every text. */
	public static int received(int mark, String... texts) {
		List<String> log = AdServer.requests();
		int n = 0;
		for (String request : log.subList(Math.min(mark, log.size()), log.size())) {
			boolean all = true;
			for (String text : texts) {
				all &= request.contains(text);
			}
			n += all ? 1 : 0;
		}
		return n;
	}

	/** Next started intent for cls (other started intents are dropped), or null. */
	public static Intent nextStarted(Class<?> cls) {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * DownloadEntry.PATH is fixed when its class loads (in an earlier test): keep Downloads there.
	 * Downloads run on wifi (Robolectric's default network is mobile, where they wait for wifi).
	 */
	public static void downloadsAtPath() {
		ShadowEnvironment.setExternalStoragePublicDirectory(new File(DownloadEntry.PATH).getParentFile().getParentFile().toPath());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Plays the system's part: creates the service and delivers its start command. */
	public static <T extends Service> T run(Class<T> cls, Intent intent) {
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}
}
