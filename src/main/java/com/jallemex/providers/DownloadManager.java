/*
 * Wraps a ContentResolver around the download provider's all_downloads URI: enqueue inserts a row
 * built by Request, query reads through a fixed projection, and the pause, resume, restart and
 * remove methods rewrite or delete rows. Every row write goes through DownloadProvider, which
 * stamps lastmod, notifies observers and starts DownloadService when a status is set to pending;
 * the resume variant that takes a Context also starts the service itself. Query and Request are
 * builders whose settings take effect only when passed to query or enqueue. Instances hold nothing
 * but the resolver.
 */
package com.jallemex.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.jallemex.providers.downloads.DownloadService;
import com.jallemex.providers.downloads.Downloads;
import com.jallemex.providers.downloads.Helpers;
import com.jallemex.providers.entry.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理：向下载provider添加、查询、暂停、恢复、删除任务。
 * 查询结果的status为界面使用的状态(STATUS_*)，筛选条件使用provider中的原始状态。
 */
public class DownloadManager {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REASON = "reason";
	public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String COLUMN_LAST_MODIFIED_TIMESTAMP = "last_modified_timestamp";

	/**
	 * Values of the status column in query results; PROJECTION's CASE also yields 32 for raw 204,
	 * which has no constant here, while raw 192 reads as 2 and raw 193 through 196 as 4.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESS = 8;
	public static final int STATUS_FAILED = 16;
	/** 暂停原因：等待WiFi */
	public static final int PAUSED_QUEUED_FOR_WIFI = 3;

	/** 查询的列：原始状态换算为界面状态(已安装204为32)，暂停的原因，出错时为错误码 */
	private static final String[] PROJECTION = { "_id", "uri", "title", "gameid",
			"icon", "version", "gamepackage", "loadType",
			"CASE WHEN status = 190 THEN 1 WHEN status = 192 THEN 2"
					+ " WHEN status BETWEEN 193 AND 196 THEN 4 WHEN status = 200 THEN 8"
					+ " WHEN status = 204 THEN 32 ELSE 16 END AS status",
			"CASE WHEN status = 193 THEN 4 WHEN status BETWEEN 194 AND 196 THEN status - 193"
					+ " WHEN status >= 400 THEN status ELSE 0 END AS reason",
			"total_bytes AS total_size", "current_bytes AS bytes_so_far",
			"'file://' || _data AS local_uri", "mimetype AS media_type",
			"lastmod AS last_modified_timestamp" };

	private ContentResolver mResolver;

	/** packageName为空时可见所有任务；本应用的任务都由本应用创建，所有管理器都可见全部任务 */
	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
	}

	/** 本应用的任务都属于本应用，始终可访问全部任务 */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
	}

	public long enqueue(Request request) {
		// The insert goes through DownloadProvider.insert, which adds lastmod and posts the new
		// row's state to DownloadEntry.
		Uri uri = mResolver.insert(Downloads.ALL_DOWNLOADS_CONTENT_URI, request.toContentValues());
		// parseId reads the trailing number of the returned URI, which is the new row's _id; a
		// failed insert comes back as -1.
		return ContentUris.parseId(uri);
	}

	public Cursor query(Query query) {
		// The projection's CASE expressions run per row, so callers read interface states and
		// reasons without raw codes: raw 195 reads as status 4 with reason 2, raw 404 as status 16
		// with reason 404, and raw 200 as status 8 with reason 0.
		return mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, PROJECTION,
				query.selection(), query.selectionArgs(), query.mOrderBy);
	}

	/** 暂停该游戏未完成的下载 */
	public void pauseDownload(String gameid) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PAUSED_BY_APP);
		// Rows whose raw status is outside the listed values, such as 193 or anything from 200 up,
		// are left unchanged.
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values,
				"gameid = ? AND status IN (190, 192, 194, 195, 196)", new String[] { gameid });
	}

	public void pauseDownload(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PAUSED_BY_APP);
		// Same status filter as the per-game variant, applied to each id separately.
		updateEach(ids, values, "status IN (190, 192, 194, 195, 196)");
	}

	/** 恢复暂停的任务，provider随即启动下载服务 */
	public void resumeDownload(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PENDING);
		// Only rows at raw 193 to 196 change; the provider starts DownloadService only when some
		// row actually changed, so resuming a task that is not paused starts nothing.
		updateEach(ids, values, "status BETWEEN 193 AND 196");
	}

	/** 恢复未完成的任务(等待、下载中、暂停)，从已下载的文件继续，并启动下载服务 */
	public void resumeDownload(Context ctx, long[] ids) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PENDING);
		// status < 200 also matches rows that are already pending or running, and sets them back
		// to pending.
		updateEach(ids, values, "status < 200");
		// Started here unconditionally because the provider skips it when no row's values changed,
		// for example when every id was already pending.
		ctx.startService(new Intent(ctx, DownloadService.class));
	}

	/** 重新下载：删除已下载的部分，从头开始 */
	public void restartDownload(long id) {
		// The stored file path is read first so the partial file can be deleted before the row is
		// reset.
		Cursor c = mResolver.query(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
				new String[] { "_data" }, null, null, null);
		// With an unknown id the cursor is empty and the update below changes nothing; a null path
		// only skips the deletion.
		if (c.moveToFirst() && c.getString(0) != null) {
			new File(c.getString(0)).delete();
		}
		c.close();
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PENDING);
		values.put("current_bytes", 0);
		// -1 is also the table's default for an unknown total size.
		values.put("total_bytes", -1);
		// No status condition, so the row restarts from whatever state it was in.
		updateEach(new long[] { id }, values, null);
	}

	/** 删除任务及其文件 */
	public void remove(long id) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
				new String[] { "_data" }, null, null, null);
		// An id with no row passes a null path.
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		Helpers.deleteFile(mResolver, id, path);
	}

	/** 只删除任务记录，保留已下载到公共目录的文件 */
	public void markRowDeleted(long id) {
		// Deletes only the provider row; the apk at its _data path stays on storage.
		mResolver.delete(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
	}

	/** 删除该游戏的所有任务，deleteApk时同时删除下载的文件 */
	public void removeRecordAndApk(String gameid, boolean deleteApk) {
		Cursor c = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { "_data" },
				"gameid = ?", new String[] { gameid }, null);
		// With deleteApk false the loop never steps the cursor, so only the rows are removed; when
		// true, every non-null path is deleted first.
		while (deleteApk && c.moveToNext()) {
			if (c.getString(0) != null) {
				new File(c.getString(0)).delete();
			}
		}
		c.close();
		// Deletes every row for the game whatever its status, including a download still in
		// progress.
		mResolver.delete(Downloads.ALL_DOWNLOADS_CONTENT_URI, "gameid = ?", new String[] { gameid });
	}

	/** 安装下载完成的apk */
	public void instalCurrentDownload(Context ctx, String localUri) {
		if (localUri != null) {
			PackageUtil.instalApkByPath(ctx, Uri.parse(localUri).getPath());
		}
	}

	/**
	 * One update per id, so the provider scopes each call to a single item URI with where added to
	 * the id condition; an empty array updates nothing.
	 */
	private void updateEach(long[] ids, ContentValues values, String where) {
		for (long id : ids) {
			mResolver.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
					values, where, null);
		}
	}

	/** 查询条件 */
	public static class Query {
		/**
		 * Any other direction value sorts ascending.
		 */
		public static final int ORDER_DESCENDING = 2;
		/**
		 * The default order puts the most recently modified rows first, using the raw lastmod
		 * column.
		 */
		private String mOrderBy = "lastmod DESC";
		private String mGameid;
		/**
		 * Holds the exclusive bounds for the raw status; null means no status filter.
		 */
		private int[] mStatusRange;

		/** 本应用的任务都显示在下载列表中 */
		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			return this;
		}

		/**
		 * Matches rows whose gameid column equals the given value.
		 */
		public Query setFilterByAppid(String gameid) {
			mGameid = gameid;
			return this;
		}

		/** 只查询原始状态在(low, high)之间的任务 */
		public Query setFilterByStatus(int low, int high) {
			// Both bounds are exclusive: (189, 200) keeps raw 190 through 199, so rows at 200 and
			// above drop out.
			mStatusRange = new int[] { low, high };
			return this;
		}

		/** column为查询结果中的列名 */
		public Query orderBy(String column, int direction) {
			// column goes into the SQL text as given: orderBy(COLUMN_TITLE, ORDER_DESCENDING)
			// yields "title DESC".
			mOrderBy = column + (direction == ORDER_DESCENDING ? " DESC" : " ASC");
			return this;
		}

		private String selection() {
			List<String> parts = new ArrayList<String>();
			if (mGameid != null) {
				parts.add("gameid = ?");
			}
			if (mStatusRange != null) {
				// Qualified with the table name so the comparison reads the raw column rather than
				// the status value that PROJECTION computes.
				parts.add("downloads.status > ? AND downloads.status < ?");
			}
			// The filters are joined with AND in the same order that selectionArgs adds arguments:
			// gameid first, then the low and high bounds.
			return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
		}

		private String[] selectionArgs() {
			List<String> args = new ArrayList<String>();
			if (mGameid != null) {
				args.add(mGameid);
			}
			if (mStatusRange != null) {
				args.add(String.valueOf(mStatusRange[0]));
				args.add(String.valueOf(mStatusRange[1]));
			}
			// null when no filter is set, matching the null selection.
			return args.isEmpty() ? null : args.toArray(new String[args.size()]);
		}
	}

	/** 下载请求 */
	public static class Request {
		/**
		 * Accumulates columns from the setters; toContentValues copies it, so enqueueing one
		 * Request twice gives two separate rows.
		 */
		private ContentValues mValues = new ContentValues();
		/**
		 * null until setDestinationInExternalPublicDir is called.
		 */
		private File mDir;

		public Request(Uri uri) {
			mValues.put("uri", uri.toString());
		}

		/** 下载到公共目录dirType下的subPath目录，文件名为游戏id.apk */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Only the path is computed; the directory itself is not created here.
			mDir = new File(Environment.getExternalStoragePublicDirectory(dirType), subPath);
			return this;
		}

		public Request setTitle(String title) {
			mValues.put("title", title);
			return this;
		}

		public Request setGameid(String gameid) {
			mValues.put("gameid", gameid);
			return this;
		}

		public Request setIcon(String icon) {
			mValues.put("icon", icon);
			return this;
		}

		public Request setVersion(String version) {
			mValues.put("version", version);
			return this;
		}

		public Request setGamePackage(String gamePackage) {
			mValues.put("gamepackage", gamePackage);
			return this;
		}

		public Request setLoadType(String loadType) {
			mValues.put("loadType", loadType);
			return this;
		}

		private ContentValues toContentValues() {
			ContentValues values = new ContentValues(mValues);
			// The file name comes from gameid: gameid 42 gives <dir>/42.apk; without a gameid the
			// name is null.apk, and without a directory the path is just the file name.
			values.put("_data", new File(mDir, mValues.getAsString("gameid") + ".apk").getPath());
			values.put("mimetype", "application/vnd.android.package-archive");
			// The pending status is what makes the provider start DownloadService right after the
			// insert.
			values.put("status", Downloads.STATUS_PENDING);
			return values;
		}
	}
}
