/*
 * Base screen for listing download tasks. onCreate queries every record newest first, caches the
 * column indexes, and turns each row into a TaskInfo in tasks; finished records whose package is
 * installed are deleted through DownloadEntry instead of listed. While the activity is resumed, a
 * ContentObserver on all downloads requeries the same cursor, rebuilds the list and hands it to
 * the subclass's onDataSetChanged. The cursor is closed in onDestroy.
 */
package com.jallemex.providers.entry;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.DownloadManager.Query;
import com.jallemex.providers.downloads.Downloads;

import java.util.ArrayList;

public abstract class TasksUIActivity extends Activity {
	private LoadingContentObserver mContentObserver;
	private DownloadManager mDownloadManager;
	private Query taskQuery;
	private Cursor taskCursor;
	
	private int mTaskidColumnId;
	private int mAppidColumnId;
	private int mAppNameColumnId;
	private int mAppIconColumnId;
	private int mAppVersionColumnId;
	private int mAppPackageColumnId;
	private int mURLColumnId;
	private int mStatusColumnId;
	private int mLoadBytesColumnId;
	private int mTotalBytesColumnId;
	private int mLocalUriColumnId;
	private int mTaskTypeColumnId;
	private int mLastUpdateTimeColumnId;
	
	/**
	 * resolveTasks clears tasksUnderway and tasksCompleted on every rebuild, but fills only tasks.
	 */
	protected ArrayList<TaskInfo> tasksUnderway = new ArrayList<TaskInfo>();
	protected ArrayList<TaskInfo> tasksCompleted = new ArrayList<TaskInfo>();
	protected ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCursor();
		resolveTasks();
		// The observer is created after the first build, so onDataSetChanged is not called for the
		// initial list, which is reachable only through the protected tasks field.
		mContentObserver = new LoadingContentObserver();
	}
	
	@Override
	protected void onResume() {
		// notifyForDescendants is true, so changes to URIs under the all-downloads URI also
		// trigger it. It is unregistered in onPause, so changes made while paused are not
		// delivered.
		getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI,
				true, mContentObserver);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onPause();
	}
	
	private void initCursor(){
		mDownloadManager = new DownloadManager(getContentResolver(), this.getPackageName());
		taskQuery = new Query();
		// Column indexes are resolved once; getColumnIndexOrThrow makes onCreate throw if the
		// query lacks any of these columns.
		taskCursor = mDownloadManager.query(taskQuery.orderBy("_id", Query.ORDER_DESCENDING));
		mTaskidColumnId = taskCursor.getColumnIndexOrThrow("_id");
		mAppidColumnId = taskCursor.getColumnIndexOrThrow("gameid");
		mAppNameColumnId = taskCursor.getColumnIndexOrThrow("title");
		mAppIconColumnId = taskCursor.getColumnIndexOrThrow("icon");
		mAppVersionColumnId = taskCursor.getColumnIndexOrThrow("version");
		mAppPackageColumnId = taskCursor.getColumnIndexOrThrow("gamepackage");
		mURLColumnId = taskCursor.getColumnIndexOrThrow("uri");
		mStatusColumnId = taskCursor.getColumnIndexOrThrow("status");
		mLoadBytesColumnId = taskCursor.getColumnIndexOrThrow("bytes_so_far");
		mTotalBytesColumnId = taskCursor.getColumnIndexOrThrow("total_size");
		mLocalUriColumnId = taskCursor.getColumnIndexOrThrow("local_uri");
		mTaskTypeColumnId = taskCursor.getColumnIndexOrThrow("loadType");
		mLastUpdateTimeColumnId = taskCursor.getColumnIndexOrThrow("last_modified_timestamp");
	}
	
	private void resolveTasks(){
		tasksUnderway.clear();
		tasksCompleted.clear();
		tasks.clear();
		
		// On an empty cursor, moveToFirst leaves it after the last row, so an empty table gives an
		// empty list.
		taskCursor.moveToFirst();
		while(!taskCursor.isAfterLast()){
			int taskid = taskCursor.getInt(mTaskidColumnId);
			String appid = taskCursor.getString(mAppidColumnId);
			String appName = taskCursor.getString(mAppNameColumnId);
			String appIcon = taskCursor.getString(mAppIconColumnId);
			String appVersion = taskCursor.getString(mAppVersionColumnId);
			String appPackage = taskCursor.getString(mAppPackageColumnId);
			String url = taskCursor.getString(mURLColumnId);
			int status = taskCursor.getInt(mStatusColumnId);
			long loadBytes = taskCursor.getLong(mLoadBytesColumnId);
			long totalBytes = taskCursor.getLong(mTotalBytesColumnId);
			String localUri = taskCursor.getString(mLocalUriColumnId);
			String taskType = taskCursor.getString(mTaskTypeColumnId);
			long lastUpdateTime = taskCursor.getLong(mLastUpdateTimeColumnId);
			Log.i("111", "resolveTasks status=" + status 
					+ " pName=" + appPackage);
			/** 下载完成且已安装的任务删除记录，其余加入列表     */
			if((status != DownloadManager.STATUS_SUCCESS && status != 32) 
					|| !PackageUtil.checkInstal(this,appPackage)){
				TaskInfo task = new TaskInfo(taskid, appid,appName,appIcon, appVersion,
						appPackage, url, status, totalBytes, loadBytes, localUri,
						lastUpdateTime,taskType);
				tasks.add(task);
			}else{
				Log.i("111", "resolveTasks hasInstal");
				// Removes the record and its APK through the shared DownloadEntry, which also
				// fires onLoadPauseByUser on any callbacks registered for that appid.
				DownloadEntry.getInstance().deleteRecordByGameid
										(this,appid,true);
			}
			taskCursor.moveToNext();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskCursor != null) {
			taskCursor.close();
		}
	}
	
	private class LoadingContentObserver extends ContentObserver {

		public LoadingContentObserver() {
			// The Handler binds to the looper of the thread that creates the observer, which is
			// onCreate's thread, so onChange runs on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// The existing cursor is refreshed in place, so the column indexes cached in
			// initCursor still apply.
			taskCursor.requery();
			resolveTasks();
			onDataSetChanged(tasks);
		}

	}
	
	/**
	 * Receives the same list object each time, and that list is cleared and refilled in place on
	 * the next change.
	 */
	public abstract void onDataSetChanged(ArrayList<TaskInfo> tasks);
}
