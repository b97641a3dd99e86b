/*
 * Shows downloads in an expandable list with two groups, one for unfinished tasks and one for
 * history, each backed by a DownloadManager query cursor. A third cursor over every download
 * visible in the downloads UI is watched by a ContentObserver while the activity is resumed. Each
 * change re-runs both group queries, closes the old cursors, swaps the new ones into the adapter,
 * and posts a list refresh. When the number of unfinished tasks drops, the newest history row is
 * checked, and a successful download's file is passed to instalCurrentDownload. onDestroy closes
 * all three cursors.
 */
package com.jallemex.providers.downloads.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ExpandableListView;

import com.jallemex.downloadprovider.R;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.Downloads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that lists running and finished downloads in two groups.
 */
public class DownloadList extends Activity {

	private static final String LOG_TAG = "DownloadList";

	/**
	 * Its Handler is created on the thread that builds the activity, so onChange is delivered on
	 * the UI thread.
	 */
	private MyContentObserver mContentObserver = new MyContentObserver();
	/**
	 * Filtered only by UI visibility. It serves as the source of change notifications and as the
	 * lookup cursor for deleteDownload.
	 */
	private Cursor mDateSortedCursor;

	private ExecutorService pool;

	private ExpandableListView list;
	private MyExpandableListAdapter adapter;

	/**
	 * Number of unfinished tasks at the last refresh; a smaller new count triggers the install
	 * check.
	 */
	private int loadingCount;
	private Cursor lodingTaskCursor;
	private Cursor historyTaskCursor;

	private com.jallemex.providers.DownloadManager.Query loadingQuery;
	com.jallemex.providers.DownloadManager.Query hisQuery;

	private DownloadManager mDownloadManager;
	private int mStatusColumnId;// STATUS
	private int mIdColumnId;// ID
	private int mLocalUriColumnId;//LOCAL_URI
	private int mMediaTypeColumnId;//MIME_TYPE

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.download_list);
		initImageLoader();
		list = (ExpandableListView) findViewById(R.id.date_ordered_list);

		pool = Executors.newCachedThreadPool();

		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		mDownloadManager.setAccessAllDownloads(true);

		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		mDateSortedCursor = mDownloadManager.query(baseQuery);
		mLocalUriColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
		mMediaTypeColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);

		// 在进行中的状态
		loadingQuery = new DownloadManager.Query();
		loadingQuery.setFilterByStatus(100, Downloads.STATUS_SUCCESS);
		lodingTaskCursor = mDownloadManager.query(loadingQuery
				.orderBy(DownloadManager.COLUMN_ID, DownloadManager.Query.ORDER_DESCENDING));

		// 历史任务（下载完成的、下载失败、暂停）
		hisQuery = new DownloadManager.Query();
		hisQuery.setFilterByStatus(199, 600);
		historyTaskCursor = mDownloadManager.query(hisQuery.orderBy(
				DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.Query.ORDER_DESCENDING));

		// Baseline for the first comparison made in onChange.
		loadingCount = lodingTaskCursor.getCount();
		adapter = new MyExpandableListAdapter(DownloadList.this,
				lodingTaskCursor, historyTaskCursor, this.mDownloadManager);
		
		list.setAdapter(adapter);
		list.setGroupIndicator(null);
		// 默认展开第一个
		list.expandGroup(0);
		// Keeps at most one group open by collapsing every other group when one expands.
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				int count = adapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					if (i != groupPosition) {
						list.collapseGroup(i);
					}

				}
			}
		});
	}

	private void initImageLoader() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is registered only between onResume and onPause, so no refresh work runs
		// while the activity is in the background.
		if (mDateSortedCursor != null) {
			mDateSortedCursor.registerContentObserver(mContentObserver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mDateSortedCursor != null) {
			mDateSortedCursor.unregisterContentObserver(mContentObserver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After any refresh, the adapter holds the replacement cursors rather than the ones
		// created in onCreate, so its current cursors are the ones closed here.
		mDateSortedCursor.close();
		adapter.getLodingTaskCursor().close();
		adapter.getHistoryTaskCursor().close();
	}

	/**
	 * Create a click listener for the delete button on a download item.
	 */
	private DialogInterface.OnClickListener getDeleteClickHandler(
			final long downloadId) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDownload(downloadId);
			}
		};
	}

	/**
	 * Delete the given downloads in the DownloadProvider.
	 */
	private void deleteDownload(long downloadId) {
		// A finished download (success or failure) whose local file lies under external storage is
		// only marked as deleted. Every other case, including an id not found in
		// mDateSortedCursor, goes through remove.
		if (moveToDownload(downloadId)) {
			int status = mDateSortedCursor.getInt(mStatusColumnId);
			boolean isComplete =
					(status == DownloadManager.STATUS_SUCCESS ||
							status == DownloadManager.STATUS_FAILED);
			String localUri = mDateSortedCursor.getString(mLocalUriColumnId);
			if (isComplete && localUri != null
					&& Uri.parse(localUri).getPath()
							.startsWith(Environment.getExternalStorageDirectory().getPath())) {
				mDownloadManager.markRowDeleted(downloadId);
			} else {
				mDownloadManager.remove(downloadId);
			}
		} else {
			mDownloadManager.remove(downloadId);
		}
	}

	/**
	 * change mDateSortedCursor position to next long downloadId
	 * 
	 * @return return false if not find downloadId
	 */
	private boolean moveToDownload(long downloadId) {
		// Linear scan from the first row. On a match the cursor stays on that row for the caller
		// to read; otherwise it ends past the last row.
		mDateSortedCursor.moveToFirst();
		while (!mDateSortedCursor.isAfterLast()) {
			if (mDateSortedCursor.getLong(mIdColumnId) == downloadId) {
				return true;
			}
			mDateSortedCursor.moveToNext();
		}
		return false;
	}

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.i("111", "ContentObserver onChange");
			// 刷新正在下载的状态
			Cursor loadingCursor = mDownloadManager.query(loadingQuery);// loadingQuery中的cursor已经被关闭了。我们需要重新query得到一个新的loadingCursor
			// The old cursor is closed only after the new query has returned, and then it is
			// replaced in the adapter.
			adapter.getLodingTaskCursor().close();
			adapter.setLoadingTaskCursor(loadingCursor);
			Log.i("111", "loadingCount=" + loadingCount);
			// History is re-queried on every change (a deleted task leaves it too); only a task
			// leaving the loading set can be a newly finished download to install.
			Cursor historyCursor = mDownloadManager
					.query(hisQuery
							.orderBy(
									DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP,
									DownloadManager.Query.ORDER_DESCENDING));
			adapter.getHistoryTaskCursor().close();
			adapter.setHistoryTaskCursor(historyCursor);
			if (loadingCursor.getCount() < loadingCount) {
				checkIfLoadingSuccess(historyCursor);
			}
			// Take the new count, so later changes compare against the current loading set.
			loadingCount = loadingCursor.getCount();
			
			//通知更新UI
			list.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					 
				}
			});
		}
		
	}

	/**
	 * 检查当前是否完成下载任务，如果完成了，触发自动安装
	 * @param newHistoryCursor 历史任务Cursor
	 */
	private void checkIfLoadingSuccess(Cursor newHistoryCursor) {
		// 取出第一个进行检查
		boolean exist = newHistoryCursor.moveToFirst();
		// History is ordered by last-modified time, newest first, so the first row is treated as
		// the task that just left the loading set. An empty cursor does nothing.
		if (exist) {
			int status = newHistoryCursor.getInt(newHistoryCursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			Log.i("111", "onchange chesck: status=" + status);
			// Only a successful download is passed to instalCurrentDownload; a failed one is left
			// alone.
			if (status == DownloadManager.STATUS_SUCCESS) {
				String uriString = 
						newHistoryCursor.getString(mLocalUriColumnId);
				mDownloadManager.instalCurrentDownload(DownloadList.this, uriString);
			}
		}
	}

}
