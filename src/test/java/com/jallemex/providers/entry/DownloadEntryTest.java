package com.jallemex.providers.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bp.adp.sdk.AdpTestSupport;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.DownloadService;
import com.jallemex.providers.downloads.Downloads;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** DownloadEntry over DownloadManager, the provider and DownloadService, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEntryTest {
	static final byte[] DATA = new byte[300000];
	static {
		new Random(7).nextBytes(DATA);
	}
	final Application app = RuntimeEnvironment.getApplication();
	final DownloadEntry entry = DownloadEntry.getInstance();
	final List<String> heard = new CopyOnWriteArrayList<String>();
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;

	final LaodCallBack callBack = new LaodCallBack() {
		public void onLoadFail(String id, int reason) { heard.add("fail " + reason); }
		public void onLoadPauseByNet(String id) { heard.add("net"); }
		public void onLoadPauseByUser(String id) { heard.add("pause"); }
		public void onLoadProgress(String id, int s, long bytes, long total) { heard.add("progress " + total); }
		public void onLoadSucess(String id) { heard.add("success"); }
		public void onLoadWaiting(String id) { heard.add("waiting"); }
	};

	/** Serves DATA (with Range); /missing.apk is 404; the first /stall.apk sends half, then waits and cuts. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			if (ex.getRequestURI().getPath().equals("/missing.apk")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
			OutputStream out = ex.getResponseBody();
			if (ex.getRequestURI().getPath().equals("/stall.apk") && range == null) {
				out.write(DATA, 0, DATA.length / 2);
				out.flush();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ex.close();
				return;
			}
			out.write(DATA, from, DATA.length - from);
			ex.close();
		});
		server.start();
		AdpTestSupport.downloadsAtPath();
		entry.deleteAPKs();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
	}

	TaskInfo task(String gameid, String path) {
		return new TaskInfo(0, gameid, "Game " + gameid, "icon.png", "1.0", "com.example.g" + gameid,
				"127.0.0.1:" + server.getAddress().getPort() + path, 0, 0, 0, null, 0, "1");
	}

	/** Plays Android's part: starts DownloadService with the intent the app asked for. */
	void runService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		while (shadowOf(app).getNextStartedService() != null) {
		}
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	int[] row(String gameid) {
		Cursor c = new DownloadManager(app.getContentResolver(), "")
				.query(new DownloadManager.Query().setFilterByAppid(gameid));
		int[] r = c.moveToFirst() ? new int[] { c.getInt(c.getColumnIndexOrThrow("status")),
				c.getInt(c.getColumnIndexOrThrow("reason")), c.getInt(c.getColumnIndexOrThrow("bytes_so_far")),
				c.getInt(c.getColumnIndexOrThrow("total_size")) } : null;
		c.close();
		return r;
	}

	File apk(String gameid) {
		return new File(DownloadEntry.PATH + gameid + ".apk");
	}

	@Test
	public void downloadsIntoPathWithCallbacks() throws Exception {
		assertTrue(entry.startDownload(app, task("11", "/game.apk"), callBack));
		assertEquals(1, entry.checkLoadingNum(app));
		runService();
		await(() -> heard.contains("success"));
		assertEquals("[waiting, progress -1, progress " + DATA.length + "]", heard.subList(0, 3).toString());
		assertArrayEquals(DATA, Files.readAllBytes(apk("11").toPath()));
		assertArrayEquals(new int[] { 8, 0, DATA.length, DATA.length }, row("11"));
		assertEquals(0, entry.checkLoadingNum(app));

		// deleteRecordByGameid keeps or deletes the APK
		entry.deleteRecordByGameid(app, "11", false);
		assertEquals(null, row("11"));
		assertTrue(apk("11").exists());
		entry.deleteAPKs();
		assertFalse(apk("11").exists());
	}

	@Test
	public void apkOfAnotherVersionInFolderIsDownloadedAgain() throws Exception {
		apk("15").getParentFile().mkdirs();
		Files.write(apk("15").toPath(), new byte[] { 1 });
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.g15";
		old.versionName = "0.9";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk("15").getPath(), old);
		assertTrue(entry.startDownload(app, task("15", "/game.apk"), callBack)); // asks for 1.0
		assertNull(shadowOf(app).getNextStartedActivity());
		runService();
		await(() -> heard.contains("success"));
		assertArrayEquals(DATA, Files.readAllBytes(apk("15").toPath()));
	}

	@Test
	public void notFoundFailsThenReloadSucceeds() throws Exception {
		entry.startDownload(app, task("12", "/missing.apk"), callBack);
		runService();
		await(() -> heard.contains("fail 404"));
		assertArrayEquals(new int[] { 16, 404, 0, -1 }, row("12"));

		entry.reloadAfterFailed(app, task("12", "/game.apk"), callBack);
		runService();
		await(() -> heard.contains("success"));
		assertEquals(8, row("12")[0]);
		entry.deleteRecordByGameid(app, "12", true);
		assertFalse(apk("12").exists());
	}

	@Test
	public void pauseThenStartAgainResumesFromPartialFile() throws Exception {
		entry.startDownload(app, task("13", "/stall.apk"), callBack);
		runService();
		await(() -> apk("13").length() == DATA.length / 2);
		entry.pauseDownload(app, "13");
		release.countDown();
		await(() -> heard.contains("pause"));
		assertArrayEquals(new int[] { 4, 4, DATA.length / 2, DATA.length }, row("13"));

		assertTrue(entry.startDownload(app, task("13", "/stall.apk"), callBack));
		runService();
		await(() -> heard.contains("success"));
		assertEquals("bytes=" + DATA.length / 2 + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(DATA, Files.readAllBytes(apk("13").toPath()));
	}

	@Test
	public void pauseOfWaitingTaskIsHeardAndMobileNetworkWaitsForWifi() throws Exception {
		entry.startDownload(app, task("14", "/game.apk"), callBack);
		entry.pauseDownload(app, "14"); // still waiting: no transfer runs
		await(() -> heard.contains("pause"));
		assertArrayEquals(new int[] { 4, 4, 0, -1 }, row("14"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true));
		assertTrue(entry.startDownload(app, task("14", "/game.apk"), callBack)); // mobile, preference off
		runService();
		await(() -> heard.contains("net"));
		assertArrayEquals(new int[] { 4, 3, 0, -1 }, row("14"));
		assertFalse(apk("14").exists());

		entry.setIfMobleNetEnabled(app, true);
		Cursor c = app.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { "_id" },
				"gameid = ?", new String[] { "14" }, null);
		c.moveToFirst();
		new DownloadManager(app.getContentResolver(), "").resumeDownload(new long[] { c.getLong(0) });
		c.close();
		runService();
		await(() -> heard.contains("success"));
		assertArrayEquals(DATA, Files.readAllBytes(apk("14").toPath()));
	}

	@Test
	public void bulkDeletesPreferenceAndReceivers() throws Exception {
		DownloadManager dm = new DownloadManager(app.getContentResolver(), null);
		for (String id : new String[] { "21", "22" }) {
			dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/" + id))
					.setDestinationInExternalPublicDir("Download", "/teamtop3/").setGameid(id));
			apk(id).getParentFile().mkdirs();
			apk(id).createNewFile();
		}
		ContentValues done = new ContentValues();
		done.put("status", 200);
		app.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, done, "gameid = ?", new String[] { "21" });
		assertEquals(1, entry.checkLoadingNum(app));
		entry.deleteUnInstalApks(app);
		assertEquals(null, row("21"));
		assertFalse(apk("21").exists());
		assertEquals(1, row("22")[0]);
		assertTrue(apk("22").exists());

		assertFalse(entry.getIfMobleNetEnabled(app));
		entry.setIfMobleNetEnabled(app, true);
		assertTrue(entry.getIfMobleNetEnabled(app));

		entry.registerTaskReceiver(app, "23", callBack);
		entry.notifyDatasetChanged("23", 193, 0, 0);
		entry.unRegisterTaskReceiver(app, "23", callBack);
		entry.notifyDatasetChanged("23", 193, 0, 0);
		entry.registerTaskReceiver(app, "23", callBack);
		entry.unRegisterTaskReceiver(app, "23");
		entry.notifyDatasetChanged("23", 196, 0, 0);
		assertEquals("[pause]", heard.toString());
	}
}
