/*
 * SQLite-backed provider for one downloads table, addressed either as the whole collection or as
 * one row by _id. where and args fold an item URI's id into every query, update and delete. update
 * compares the stored rows with the incoming values before writing, so observers and
 * DownloadService hear only of real changes, while DownloadEntry gets one callback per row whose
 * status moves. Every insert and update also refreshes lastmod.
 */
package com.jallemex.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jallemex.providers.entry.DownloadEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下载任务表。每次增删改都通知观察者；任务变为等待状态时启动下载服务；
 * 任务的状态每次改变(新建、暂停、恢复、开始、结束)都在主线程通知DownloadEntry。
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "downloads";
	/**
	 * Match codes: ALL for all_downloads, ONE for all_downloads/ followed by a numeric id; an
	 * unmatched URI is treated like ALL by where, args and getType.
	 */
	private static final int ALL = 1;
	private static final int ONE = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Downloads.AUTHORITY, "all_downloads", ALL);
		MATCHER.addURI(Downloads.AUTHORITY, "all_downloads/#", ONE);
	}

	private SQLiteOpenHelper mHelper;
	/**
	 * Status callbacks are posted through it, so DownloadEntry is always called on the main
	 * thread.
	 */
	private Handler mMainHandler;

	@Override
	public boolean onCreate() {
		mMainHandler = new Handler(Looper.getMainLooper());
		mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// total_bytes defaults to -1 and current_bytes to 0, the same values
				// restartDownload writes back.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " uri TEXT, title TEXT, gameid TEXT, icon TEXT, version TEXT,"
						+ " gamepackage TEXT, loadType TEXT, status INTEGER,"
						+ " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
						+ " _data TEXT, mimetype TEXT, lastmod INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs also get the directory type.
		return MATCHER.match(uri) == ONE ? "vnd.android.cursor.item/download"
				: "vnd.android.cursor.dir/download";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		// Registers the cursor for changes on the requested URI; changed() notifies the collection
		// URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied so that adding lastmod does not alter the caller's ContentValues.
		values = new ContentValues(values);
		values.put("lastmod", System.currentTimeMillis());
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// Called with the stored values, so a new pending row starts DownloadService.
		changed(values);
		// A failed insert returns -1, which matches no row, so DownloadEntry is not called.
		notifyEntry(new long[] { id });
		return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		// 只在值确实改变时通知(例如再次写入相同的总大小不通知)
		boolean differs = differs(db, values, where, args);
		// Both checks read the rows before db.update; afterwards every matched row would already
		// hold the new values and neither check could see a difference.
		long[] statusChanges = statusChanges(db, values, where, args);
		values = new ContentValues(values);
		// lastmod is added after differs ran, so a fresh timestamp alone never counts as a change.
		values.put("lastmod", System.currentTimeMillis());
		int count = db.update(TABLE, values, where, args);
		if (differs) {
			changed(values);
		}
		// Runs even when differs was false; statusChanges is then empty anyway, since a row whose
		// values all match has no status change to report.
		notifyEntry(statusChanges);
		return count;
	}

	/** 本次更新将改变状态的任务 */
	private static long[] statusChanges(SQLiteDatabase db, ContentValues values, String where,
			String[] args) {
		// Without a status in values no row can change state, so the query is skipped.
		if (values.getAsInteger("status") == null) {
			return new long[0];
		}
		// The new status is appended after the caller's arguments because status IS NOT ? is
		// concatenated after the caller's where.
		String[] all = DatabaseUtils.appendSelectionArgs(args,
				new String[] { values.getAsString("status") });
		// IS NOT also returns rows whose status is NULL, which a plain != would skip.
		Cursor c = db.query(TABLE, new String[] { "_id" },
				DatabaseUtils.concatenateWhere(where, "status IS NOT ?"), all, null, null, null);
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(0);
		}
		c.close();
		return ids;
	}

	/** 按任务现在的状态和字节数通知该游戏的回调 */
	private void notifyEntry(long[] ids) {
		for (long id : ids) {
			// Reads each row after the update, so DownloadEntry receives the new status and byte
			// counts; the values are copied into finals because the Runnable runs later.
			Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { "gameid", "status",
					"current_bytes", "total_bytes" }, "_id = ?", new String[] { String.valueOf(id) },
					null, null, null);
			// A row deleted in between, or an insert that failed, yields no callback.
			if (c.moveToFirst()) {
				final String gameid = c.getString(0);
				final int status = c.getInt(1);
				final long bytes = c.getLong(2);
				final long total = c.getLong(3);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						DownloadEntry.getInstance().notifyDatasetChanged(gameid, status, bytes, total);
					}
				});
			}
			c.close();
		}
	}

	/** 是否有符合条件的行的值与values不同 */
	private static boolean differs(SQLiteDatabase db, ContentValues values, String where,
			String[] args) {
		// For values {status: 192, total_bytes: 500} the check becomes where AND NOT (status IS ?
		// AND total_bytes IS ?) with both values appended to the arguments; any matching row means
		// something will change.
		StringBuilder same = new StringBuilder();
		List<String> all = new ArrayList<String>();
		if (args != null) {
			all.addAll(Arrays.asList(args));
		}
		// Keys and arguments are added in the same loop, so they line up in whatever order keySet
		// yields.
		for (String key : values.keySet()) {
			Object value = values.get(key);
			// A null value uses IS NULL with no argument, so writing null counts as unchanged only
			// where the column is already null.
			same.append(same.length() == 0 ? "" : " AND ").append(key)
					.append(value == null ? " IS NULL" : " IS ?");
			if (value != null) {
				all.add(value.toString());
			}
		}
		return DatabaseUtils.queryNumEntries(db, TABLE,
				DatabaseUtils.concatenateWhere(where, "NOT (" + same + ")"),
				all.toArray(new String[all.size()])) > 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(TABLE,
				where(uri, selection), args(uri, selectionArgs));
		// Deleting nothing notifies no one, and a delete never starts the service because it
		// carries no values.
		if (count > 0) {
			changed(null);
		}
		return count;
	}

	private void changed(ContentValues values) {
		Context ctx = getContext();
		// Always the collection URI, so cursors registered on it refresh after any row changes.
		ctx.getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
		Integer status = values == null ? null : values.getAsInteger("status");
		// Only the status written now matters, not the state the rows had before.
		if (status != null && status == Downloads.STATUS_PENDING) {
			ctx.startService(new Intent(ctx, DownloadService.class));
		}
	}

	private static String where(Uri uri, String selection) {
		// For all_downloads/7 with selection gameid = ? the clause becomes (_id = ?) AND (gameid =
		// ?).
		return MATCHER.match(uri) == ONE
				? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != ONE) {
			return selectionArgs;
		}
		String[] id = { uri.getLastPathSegment() };
		// The id goes first to line up with _id = ?, which where places before the caller's
		// selection, giving ["7", caller args...].
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}
}
