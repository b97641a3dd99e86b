/*
 * Runs as a plain main program. It starts AdServer, then runs the nested Launch class through
 * JUnitCore so Robolectric supplies the Android runtime. Launch opens MainActivity through a
 * launcher intent and then, for a fixed real-time span, starts and destroys the services the app
 * requests while advancing the main looper. It then prints the WebView's last URL, three stored
 * preferences, the started and running services, the open windows and the requests AdServer
 * received. The exit code is 0 only if Launch raised no failure.
 */
package com.evtemex.raiders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.BranoLia.android.iwangyou.weibo.PrefUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

/**
 * The start command (not a test, it asserts nothing): starts the ad-server stand-in, launches
 * MainActivity under Robolectric as Android's launcher would, plays the system's part for the
 * services the app starts, lets the main looper run a few seconds and prints what the app shows
 * and sent.
 */
public class Start {
	private static final long RUN_MILLIS = 8000;

	public static void main(String[] args) {
		// AdServer is started before the app launches so the app's network requests during startup
		// reach it.
		AdServer.start();
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("launch failed: " + failure.getTrace());
		}
		// Exits explicitly, which ends any threads the app left running so the process stops.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Mirrors the launcher: ACTION_MAIN with CATEGORY_LAUNCHER, addressed to MainActivity,
			// in a new task.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

			// the system's part: create started services once, deliver each start, destroy stopped ones
			Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
			List<String> started = new ArrayList<String>();
			// Bounded by wall-clock time rather than looper time, so background threads get the
			// full 8000 ms.
			long end = System.currentTimeMillis() + RUN_MILLIS;
			while (System.currentTimeMillis() < end) {
				// Drains every start request queued since the last pass. The first request for a
				// class creates its controller, and later ones reuse it, as the system does for a
				// running service.
				for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
					String name = i.getComponent().getClassName();
					started.add(name);
					ServiceController<? extends Service> service = running.get(name);
					if (service == null) {
						service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
						running.put(name, service);
					}
					// Start ids count every start across all services. For example, the third
					// start of any service receives id 3.
					service.withIntent(i).startCommand(0, started.size());
				}
				// A service that called stopSelf or was stopped is destroyed and removed, so its
				// next start creates a fresh instance.
				for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
					ServiceController<? extends Service> service = running.remove(i.getComponent().getClassName());
					if (service != null) {
						service.destroy();
					}
				}
				// Runs tasks posted to the main looper within the next 100 ms of looper time. The
				// sleep after it gives worker threads real time to progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}

			WebView web = findWebView(activity.getWindow().getDecorView());
			System.out.println("=== page shown by the WebView: " + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
			PrefUtil prefs = PrefUtil.instance(app);
			System.out.println("=== prefs: gameid=" + prefs.getPref("gameid") + " channelid=" + prefs.getPref("channelid")
					+ " productid=" + prefs.getPref("productid"));
			System.out.println("=== services started: " + started);
			System.out.println("=== services running: " + running.keySet());
			ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
			for (View window : windows.getViews()) {
				// A window whose root has children reports its first child, so a decor wrapper
				// shows the content class instead.
				View content = window instanceof ViewGroup && ((ViewGroup) window).getChildCount() > 0
						? ((ViewGroup) window).getChildAt(0) : window;
				System.out.println("=== window: " + content.getClass().getName());
			}
			System.out.println("=== requests received by the ad-server stand-in:");
			for (String request : AdServer.requests()) {
				System.out.println("  " + request);
			}
			// Services still running at the end are destroyed so their onDestroy runs before the
			// program exits.
			for (ServiceController<? extends Service> service : running.values()) {
				service.destroy();
			}
		}
	}

	/**
	 * Searches depth-first in child order and returns the first WebView found, or null if the tree
	 * has none.
	 */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView web = findWebView(((ViewGroup) view).getChildAt(i));
				if (web != null) {
					return web;
				}
			}
		}
		return null;
	}
}
