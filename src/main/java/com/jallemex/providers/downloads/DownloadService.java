/*
 * Runs pending downloads from the download provider on background threads. Each start scans the
 * provider for pending rows and gives each id not already in sRunning its own thread. Each thread
 * fetches the URL, resuming from the partial file when it can, and writes status and byte counts
 * back only while the row is still pending or running. A row the user paused or deleted meanwhile
 * just gets its counts recorded. The last thread to finish posts stopSelf with the latest start
 * id, so the service ends once nothing is running.
 */
package com.jallemex.providers.downloads;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jallemex.providers.entry.DownloadEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 下载服务：每个等待中的任务由一个下载线程执行，状态和进度写回provider，
 * 状态的改变由provider通知DownloadEntry，进度由本服务在主线程通知。
 * 移动网络下且未允许移动网络下载时，任务改为等待WiFi。
 */
public class DownloadService extends Service {
	/** 进度写入provider的最小间隔(毫秒) */
	private static final long PROGRESS_INTERVAL = 300;
	/** 正在下载的任务，同一任务只由一个线程下载 */
	private static final Set<Long> sRunning = Collections.synchronizedSet(new HashSet<Long>());

	/**
	 * Worker threads use this to run stopSelf and DownloadEntry progress calls on the main thread.
	 */
	private Handler mMainHandler;
	private ContentResolver mResolver;
	/**
	 * Latest start id. stopSelf(int) stops the service only if no newer start has arrived, so a
	 * start that comes in while threads are finishing keeps the service alive.
	 */
	private int mLastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMainHandler = new Handler(Looper.getMainLooper());
		mResolver = getContentResolver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start scans on a new thread so the provider query stays off the main thread.
		// Repeated starts do not cause duplicate downloads because sRunning filters ids.
		mLastStartId = startId;
		new Thread("DownloadService") {
			@Override
			public void run() {
				startWaitingTasks();
			}
		}.start();
		// If the process is killed, the system does not recreate the service. Pending rows stay in
		// the provider and are picked up by the next explicit start.
		return START_NOT_STICKY;
	}

	/** 为每个等待中的任务启动下载线程，没有任务时停止服务 */
	private void startWaitingTasks() {
		Cursor c = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { "_id" },
				"status = ?", new String[] { String.valueOf(Downloads.STATUS_PENDING) }, null);
		while (c.moveToNext()) {
			final long id = c.getLong(0);
			// add returns false when the id already has a thread. For example, two quick starts
			// that both see pending id 5 launch only one download thread.
			if (sRunning.add(id)) {
				new Thread("DownloadThread-" + id) {
					@Override
					public void run() {
						try {
							download(id);
						} finally {
							// Runs even when download throws, so the id can be scanned again later
							// and the service can still stop.
							sRunning.remove(id);
							stopIfIdle();
						}
					}
				}.start();
			}
		}
		c.close();
		// Stops the service when this scan launched nothing and no earlier thread is still
		// running.
		stopIfIdle();
	}

	private void stopIfIdle() {
		// Called from worker threads, so it posts the stop to the main thread instead of stopping
		// here.
		if (sRunning.isEmpty()) {
			final int startId = mLastStartId;
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf(startId);
				}
			});
		}
	}

	/** 下载一个任务：已有部分文件时从其末尾续传 */
	private void download(long id) {
		Uri uri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
		Cursor c = mResolver.query(uri, new String[] { "uri", "gameid", "_data", "total_bytes",
				"current_bytes" }, null, null, null);
		// The row was deleted after the scan, so there is nothing to download.
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String url = c.getString(0);
		String gameid = c.getString(1);
		File file = new File(c.getString(2));
		long total = c.getLong(3);
		// 已开始过的任务从磁盘上已有的字节续传，新任务从头下载
		long bytes = c.getLong(4) > 0 ? file.length() : 0;
		c.close();
		// With no active network, isMobile is false and the download proceeds.
		if (isMobile() && !DownloadEntry.getInstance().getIfMobleNetEnabled(this)) {
			ContentValues queued = new ContentValues();
			queued.put("status", Downloads.STATUS_QUEUED_FOR_WIFI);
			// updateIfActive keeps a pause made since the scan from being replaced by the WiFi
			// status.
			updateIfActive(uri, queued);
			return;
		}
		ContentValues running = new ContentValues();
		running.put("status", Downloads.STATUS_RUNNING);
		// Fails when the row left pending or running between the scan and here. The counts are
		// recorded and nothing is fetched.
		if (!updateIfActive(uri, running)) {
			stopped(uri, bytes, total);
			return;
		}

		int status;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (bytes > 0) {
				// For example, 1000 bytes already on disk sends "bytes=1000-".
				conn.setRequestProperty("Range", "bytes=" + bytes + "-");
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				if (code == HttpURLConnection.HTTP_OK) {
					bytes = 0; // 服务器不支持续传，从头下载
				}
				long length = conn.getContentLengthLong();
				// With 1000 bytes on disk and a 206 response of 500 bytes, total is 1500. An
				// unknown content length stores -1.
				total = length < 0 ? -1 : bytes + length;
				status = transfer(uri, gameid, conn.getInputStream(), file, bytes, total);
			} else {
				// An HTTP error code is stored as the status itself (404 stays 404). Any other
				// code, such as 304, becomes 494.
				status = Downloads.isStatusError(code) ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE;
			}
		} catch (IOException e) {
			// Covers connect and read timeouts and any error rethrown by transfer while the task
			// is still active.
			status = Downloads.STATUS_HTTP_DATA_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (status == 0) {
			return; // 任务已被暂停或删除，transfer已处理
		}
		// Reads the final count from the file rather than from a counter, so a resumed prefix is
		// included.
		bytes = file.length();
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("current_bytes", bytes);
		values.put("total_bytes", total);
		// If the user paused in the last moment, the finishing status is not written and only the
		// counts are kept.
		if (!updateIfActive(uri, values)) {
			stopped(uri, bytes, total);
		}
	}

	private boolean isMobile() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 写入文件并定时更新进度；返回结束状态，任务被暂停或删除时返回0。
	 */
	private int transfer(Uri uri, String gameid, InputStream in, File file, long bytes, long total)
			throws IOException {
		file.getParentFile().mkdirs();
		// Appends when resuming. When bytes is 0 (a new task, or the server answered 200), the
		// file is truncated and rewritten.
		OutputStream out = new FileOutputStream(file, bytes > 0);
		try {
			byte[] buffer = new byte[8192];
			// Starting at 0 makes the first chunk always write progress.
			long lastUpdate = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				bytes += n;
				long now = System.currentTimeMillis();
				if (now - lastUpdate >= PROGRESS_INTERVAL) {
					lastUpdate = now;
					ContentValues values = new ContentValues();
					values.put("status", Downloads.STATUS_RUNNING);
					values.put("current_bytes", bytes);
					values.put("total_bytes", total);
					// Each progress write also checks for a pause or delete, so a stop is noticed
					// at the next write after the 300 ms interval.
					if (!updateIfActive(uri, values)) {
						stopped(uri, bytes, total);
						return 0;
					}
					notifyEntry(gameid, Downloads.STATUS_RUNNING, bytes, total);
				}
			}
		} catch (IOException e) {
			out.close();
			// 传输中断时若任务已被暂停或删除，则按暂停/删除处理
			if (!isActive(uri)) {
				stopped(uri, file.length(), total);
				return 0;
			}
			throw e;
		}
		out.close();
		// With an unknown total (-1), reaching end of stream counts as success. With total 1500
		// and a stream ending at 1400, the result is a data error.
		return total < 0 || bytes == total ? Downloads.STATUS_SUCCESS
				: Downloads.STATUS_HTTP_DATA_ERROR;
	}

	/** 只在任务仍为等待或下载中时更新，不覆盖用户的暂停 */
	private boolean updateIfActive(Uri uri, ContentValues values) {
		// 190 and 192 are STATUS_PENDING and STATUS_RUNNING. Putting the check in the where clause
		// makes the status test and the write a single provider call.
		return mResolver.update(uri, values, "status IN (190, 192)", null) > 0;
	}

	private boolean isActive(Uri uri) {
		// Uses the same condition as updateIfActive, so both agree on which statuses count as
		// active.
		Cursor c = mResolver.query(uri, new String[] { "status" }, "status IN (190, 192)", null, null);
		boolean active = c.getCount() > 0;
		c.close();
		return active;
	}

	/** 任务被暂停(provider已通知)：记下已下载的字节；被删除：没有可更新的行 */
	private void stopped(Uri uri, long bytes, long total) {
		ContentValues values = new ContentValues();
		values.put("current_bytes", bytes);
		values.put("total_bytes", total);
		mResolver.update(uri, values, null, null);
	}

	/** 在主线程通知该游戏的下载进度 */
	private void notifyEntry(final String gameid, final int status, final long bytes, final long total) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The values were captured when posting, so the notice reports the progress as it
				// was at that moment.
				DownloadEntry.getInstance().notifyDatasetChanged(gameid, status, bytes, total);
			}
		});
	}
}
