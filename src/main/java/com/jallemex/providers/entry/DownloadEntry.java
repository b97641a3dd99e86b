/*
 * Coordinates game APK downloads. startDownload first checks whether the app is already installed
 * at the wanted version, or whether its APK already sits in the download folder, and only
 * otherwise resumes a usable task or enqueues a fresh Request through a DownloadManager.
 * Per-gameid state lives in three static maps shared by every caller: a manager per game, the
 * registered LaodCallBack lists, and a delete mark. notifyDatasetChanged routes status updates to
 * the registered callbacks, while deleteRecordByGameid sets the delete mark, which silences those
 * updates until startDownload clears it.
 */
package com.jallemex.providers.entry;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.DownloadManager.Query;
import com.jallemex.providers.DownloadManager.Request;
import com.jallemex.providers.downloads.DownloadService;
import com.jallemex.providers.downloads.Downloads;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * getInstance hands out one instance, but every field is static, so any caller shares the same
 * maps.
 */
public class DownloadEntry {
	private static DownloadEntry mInstance;
	/**
	 * Keyed by gameid; startDownload and registerTaskReceiver add a callback only if the list does
	 * not already contain an equal one.
	 */
	private static Map<String , ArrayList<LaodCallBack>> mCallbacks
								= new HashMap<String , ArrayList<LaodCallBack>>();
	/**
	 * Holds the latest DownloadManager per gameid; methods that find no entry build a temporary
	 * manager from the given Context instead.
	 */
	private static Map<String , DownloadManager> mManagers
								= new HashMap<String , DownloadManager>();
	/**
	 * Only the presence of a gameid is checked, by notifyDatasetChanged; the stored value is
	 * always TAG_DELETE.
	 */
	private static Map<String , Integer> mDeletes 
								= new HashMap<String , Integer>();
	private static final String PREF_NAME = "load_pref";
	// 下载文件夹为：SD卡/Download/teamtop3/
	private static final String SUB_DIR = "/teamtop3/";
	private static final int TAG_DELETE = 100;
	/**
	 * Absolute folder string: the public Downloads directory plus SUB_DIR. checkIfLoadNeeded looks
	 * for <appid>.apk here, and enqueued requests target the same subdirectory.
	 */
	public static final String PATH = 
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) 
			+ SUB_DIR;
	private DownloadEntry(){};
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DownloadEntry getInstance(){
		if(mInstance == null){
			mInstance = new DownloadEntry();
		}
		return mInstance;
	}
	
	/**
	 * 检查是否需要下载 and 启动应用
	 * @param ctx
	 * @param taskInfo   -- 游戏信息  
	 * @return           -- 是否需要下载
	 */
	private boolean checkIfLoadNeeded(Context ctx,TaskInfo taskInfo){
		String packageName = taskInfo.getAppPackageName();
		String gameVersion = taskInfo.getAppVersion();
		/* 应用是否安装  */
		String apkVersion = PackageUtil.getLocalAppVersionName
								(ctx,packageName );
		Log.i("111", "checkIfLoadNeeded local app version=" + apkVersion  
				+ " packageName=" + packageName 
				+ " version=" + gameVersion);
		// Installed with exactly the requested version: launch it and report that no download is
		// needed. A null requested version never matches here, so the code falls through to the
		// file check.
		if(apkVersion != null && apkVersion.equals(gameVersion)){
			// 已安装且版本相同，直接启动应用 
			PackageUtil.openAPKByPackage(ctx, packageName);
			return false;
		}
		
		String gameid = taskInfo.getAppid();
		String apkPath = gameid + ".apk";
		String filePath = PATH + apkPath;
		File file = new File(filePath);
		// For appid 12 the file checked is PATH + "12.apk". It is installed instead of downloaded
		// when its version can be read and either matches or no version was requested; an
		// unreadable or mismatched file returns true, so a download follows.
		if(file.exists() ){
			// 已存在本地 则直接安装
			apkVersion = PackageUtil.getUninstallAPKVesionName(ctx , filePath);
			Log.i("111", "checkIfLoadNeeded apkVersion=" + apkVersion + 
					" filePath=" + filePath );
			if(apkVersion != null && (gameVersion == null || apkVersion.equals(gameVersion))){
				/* 本地apk文件正常，且是所要的版本（未指定版本时任何版本） */
				PackageUtil.instalApkByPath(ctx, filePath);
				return false;
			}else{
				return true;
			}
		}
		return true;
	}
	
	/**
	 * 开始下载, and 启动应用
	 * @param ctx
	 * @param taskInfo   -- 游戏信息  
	 * @param callBack   -- 下载结果  
	 * @return           -- true:需要下载 || false:不需要下载
	 */
	public boolean startDownload(Context ctx, TaskInfo taskInfo , LaodCallBack callBack){
		boolean result = true;
		String gameid = taskInfo.getAppid();
		Log.i("222", "startDownload gameid=" + gameid + " " + taskInfo.getAppName() + " " + taskInfo.getAppUrl());
		String url = taskInfo.getAppUrl();
		if(url != null && !url.startsWith("http://") && !url.startsWith("https://") ){
			url = "http://" + url;
			taskInfo.setAppUrl(url);
		}
		
		// The new manager replaces any earlier one for this game, and removing the delete mark
		// lets notifyDatasetChanged report this game again.
		DownloadManager mDownloadManager  = 
				new DownloadManager(ctx.getContentResolver(), "");
		mManagers.put(gameid, mDownloadManager);
		mDeletes.remove(gameid);
		// Registration happens before the install check, so the callback stays in the map even
		// when no download follows.
		if(callBack != null){
			if(mCallbacks.containsKey(gameid)){
				ArrayList<LaodCallBack> list = mCallbacks.get(gameid);
				if(list.contains(callBack) == false){
					list.add(callBack);
				}
			}else{
				ArrayList<LaodCallBack> list = new ArrayList<LaodCallBack>();
				list.add(callBack);
				mCallbacks.put(gameid, list);
			}
		}
		
		
		boolean needLoad = checkIfLoadNeeded(ctx,taskInfo);
		// When no download is needed, only the callback passed in is told of success at once, not
		// the others registered for the same game.
		if(needLoad == false){
			if(callBack != null){
				callBack.onLoadSucess(gameid);
			}
			result = false;
		}else{
			// checkIfContinue returns false when it resumed an existing task, and then nothing new
			// is enqueued.
			if(checkIfContinue(ctx , taskInfo)){
				Log.i("111", "--startDownload--");
				startDownloadService(ctx);
				
				// Clears the previous record for this appid, with true also asking for the APK to
				// be removed, before the new request is enqueued.
				mDownloadManager.removeRecordAndApk(taskInfo.getAppid(),true);
				Uri uri = Uri.parse(taskInfo.getAppUrl());
				Request request = new Request(uri );
				request.setDestinationInExternalPublicDir
							(Environment.DIRECTORY_DOWNLOADS, SUB_DIR);
				request.setTitle(taskInfo.getAppName());
				request.setGameid(taskInfo.getAppid());
				request.setIcon(taskInfo.getAppIcon());
				request.setVersion(taskInfo.getAppVersion());
				request.setGamePackage(taskInfo.getAppPackageName());
				request.setLoadType(taskInfo.getTaskType());
				
				mDownloadManager.enqueue(request);
			}
		}
		return result;
	}
	
	/**
	 * 检查是否需要继续下载
	 * 查询DB中是否正在下载，或已经下载失败
	 * 在checkIfLoadNeeded 之后调用
	 * 
	 * @param ctx
	 * @param taskInfo   -- 游戏信息  
	 * @return           -- 是否需要重新下载  
	 */
	private boolean checkIfContinue(Context ctx,TaskInfo taskInfo){
		boolean result = true;
		String gameid = taskInfo.getAppid();
		// Falls back to a temporary manager when the entry for this game was released or never
		// made.
		DownloadManager mDownloadManager  = mManagers.get(gameid);
		if(mDownloadManager == null){
			mDownloadManager  = new DownloadManager(ctx.getContentResolver(), "");
		}
		// Only the first row matching this appid is examined.
		Query query = new Query().setOnlyIncludeVisibleInDownloadsUi(true);
		query.setFilterByAppid(gameid);
		Cursor cursor = mDownloadManager.query(query);
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor
					.getColumnIndexOrThrow("status"));
			Log.i("111", "loading status=" + status);
			switch (status) {
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
			// Unfinished task: resume the existing row and report that no new download is needed
			// when its partial file is usable; otherwise start over.
			case DownloadManager.STATUS_PAUSED:
				/* 未完成的任务：已下载的文件可用则恢复原任务 */
				if(checkCouldContinue(cursor)){
					/* 原下载任务可继续      */
					int id = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));
					long[] ids = {id} ;
					mDownloadManager.resumeDownload(ctx,ids );
					cursor.close();
					return false;
				}else{
					cursor.close();
					return true;
				}
			// Finished rows, failed rows and rows with status 32 are replaced by a new download;
			// other statuses, and no row at all, fall through to the default true.
			case DownloadManager.STATUS_SUCCESS:
			case DownloadManager.STATUS_FAILED:
			case 32:
				cursor.close();
				return true;
			}
		}
		cursor.close();
		
		return result;
	}
	
	/** 判断已下载的apk文件是否可用   */
	private boolean checkCouldContinue(Cursor cursor){
		boolean result = false;
		Log.i("111", "checkCouldContinue");
		// Usable means the file named by local_uri exists and is at least bytes_so_far long. For
		// example, 4096 bytes on disk against 4000 recorded passes, while 3000 on disk fails.
		long loadBytes = cursor.getLong(cursor
				.getColumnIndexOrThrow("bytes_so_far"));
		String localUri = cursor.getString(cursor
				.getColumnIndexOrThrow("local_uri"));
		if(localUri != null && localUri.startsWith("file://")){
			localUri = localUri.substring("file://".length());
		}
		if(localUri != null ){
			File file = new File(localUri);
			/* 本地存在此文件 */
			if (file.exists()) {
				Log.i("111", "file length=" + file.length() + " loadBytes=" + loadBytes);
				if (file.length() >= loadBytes) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 下载失败后手动重新下载
	 * @param ctx
	 * @param taskInfo
	 * @param callBack
	 */
	public void reloadAfterFailed(Context ctx, TaskInfo taskInfo,
			LaodCallBack callBack) {
		String gameid = taskInfo.getAppid();
		// Deleting first sets the delete mark and fires onLoadPauseByUser; startDownload then
		// clears the mark and registers the callback again.
		deleteRecordByGameid(ctx, gameid, true);
		startDownload(ctx, taskInfo, callBack);
	}
	
	/**
	 * 暂停下载
	 * @param ctx
	 * @param gameid
	 */
	public void pauseDownload(Context ctx , String gameid){
		// Pauses by gameid through the stored manager, or through a temporary one if none is
		// stored.
		DownloadManager mDownloadManager  = mManagers.get(gameid);
		if(mDownloadManager == null){
			mDownloadManager = new DownloadManager(ctx.getContentResolver(), "");
		}
		mDownloadManager.pauseDownload(gameid);
	}
	
	/**
	 * 删除某个下载记录(用户删除一个正在下载的游戏)
	 * @param ctx
	 * @param gameid
	 * @param ifAPKDelete -- 是否删除已下载的APK
	 */
	public void deleteRecordByGameid(Context ctx, String gameid,boolean ifAPKDelete){
		// The mark is set before the callbacks run, so later updates for this game are dropped
		// until startDownload removes it. Callbacks are told the download was paused by the user
		// and stay registered.
		mDeletes.put(gameid, TAG_DELETE);
		ArrayList<LaodCallBack> callbacks = mCallbacks.get(gameid);
		if (callbacks != null) {
			int size = callbacks.size();
			for (int i = 0; i < size; i++) {
				LaodCallBack callback = callbacks.get(i);
				if (callback != null) {
					callback.onLoadPauseByUser(gameid);
				}
			}
		}

		DownloadManager mDownloadManager = mManagers.get(gameid);
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManager(ctx.getContentResolver(), "");
		}
		mDownloadManager.removeRecordAndApk(gameid, ifAPKDelete);
	}
	
	
	/**
	 * 删除所有未安装完的游戏下载文件
	 * @param ctx
	 */
	public void deleteUnInstalApks(Context ctx ){
		ContentResolver cr = ctx.getContentResolver();
		DownloadManager manager = new DownloadManager(cr, null);
		// Reads rows from all downloads that the status filter (198, 300) selects. Each one is
		// deleted with its APK through deleteRecordByGameid, which also notifies that game's
		// callbacks.
		manager.setAccessAllDownloads(true);
		Query query = new Query();
		query.setFilterByStatus(198, 300);
		Cursor cur = manager.query(query);
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop runs zero
		// times.
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			String gameid = cur.getString(cur.getColumnIndexOrThrow("gameid"));
			deleteRecordByGameid(ctx, gameid,true);
			cur.moveToNext();
		}
		cur.close();
	}
	
	/**
	 * 删除SD卡目录下的所有apk游戏文件
	 */
	public void deleteAPKs(){
		File file = new File(PATH);
		if(file.exists()){
			// Deletes every entry directly inside PATH, whatever its extension; a null from
			// listFiles is skipped.
			File[] files = file.listFiles();
			if(files != null){
				int size = files.length;
				for(int i = 0; i < size; i++){
					File f = files[i];
					f.delete();
				}
			}
		}
	}
	
	/**
	 * 查看当前下载队列中，下载中的文件个数
	 * @param ctx
	 * @return
	 */
	public int checkLoadingNum(Context ctx){
		ContentResolver cr = ctx.getContentResolver();
		DownloadManager manager = new DownloadManager(cr, null);
		manager.setAccessAllDownloads(true);
		Query query = new Query();
		// Counts rows from all downloads that match the status filter (100, 200), and returns 0
		// when the query yields null.
		query.setFilterByStatus(100, 200);
		Cursor cursor = manager.query(query);
		int num = 0;
		if(cursor != null){
			num = cursor.getCount();
			cursor.close();
		}
		return num;
	}
	
	/**
	 * sp中存储是否在移动网络下可以下载
	 * @param ctx
	 * @param enabled
	 */
	public void setIfMobleNetEnabled(Context ctx , boolean enabled){
		SharedPreferences sp = 
				ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("mobleNetEnabled", enabled);
		// commit writes synchronously. getIfMobleNetEnabled reads the same key and returns false
		// if it was never set.
		editor.commit();
	}
	
	/**
	 * 从sp中获取 是否在移动网络下可以下载
	 * @param ctx
	 * @return
	 */
	public boolean getIfMobleNetEnabled(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences
						(PREF_NAME, Context.MODE_PRIVATE);
		boolean enabled = sp.getBoolean("mobleNetEnabled", false);
		return enabled;
	}
	
	/**
	 * 按下载状态通知该游戏的所有回调
	 * @param gameid
	 * @param status
	 * @param loadBytes
	 * @param totalBytes
	 */
	public void notifyDatasetChanged(String gameid , int status ,
					long loadBytes , long totalBytes){
		ArrayList<LaodCallBack> callbacks 
				= mCallbacks.get(gameid);
		
		// Nothing is delivered for a game with no callbacks or with a delete mark.
		if(callbacks != null && 
				!mDeletes.containsKey(gameid))
		{
			int size = callbacks.size();
			for(int i = 0 ; i < size ; i++){
				LaodCallBack callBack = callbacks.get(i);
				if(callBack != null){
					switch (status) {
						// Success (STATUS_SUCCESS or 204) releases the game. The loop keeps using
						// its local list reference, so every remaining callback still hears the
						// result after release.
						case Downloads.STATUS_SUCCESS:
						case 204:{
							callBack.onLoadSucess(gameid);
							release(gameid);
							break;
						}
						case Downloads.STATUS_PAUSED_BY_APP:{
							callBack.onLoadPauseByUser(gameid);
							break;
						}
						case Downloads.STATUS_PENDING:{
							callBack.onLoadWaiting(gameid);
							break;
						}
						case Downloads.STATUS_RUNNING:{
							callBack.onLoadProgress(gameid, status, loadBytes, totalBytes);
							break;
						}
						// Statuses 194, 195 and 196 are reported through onLoadPauseByNet.
						case 194:
						case 195:
						case 196:{
							callBack.onLoadPauseByNet(gameid);
							break;
						}
						// Any other status goes to onLoadFail as the error reason and releases the
						// game; the assert only runs when assertions are enabled.
						default:{
							assert (Downloads.isStatusError(status));
							callBack.onLoadFail(gameid,status);
							release(gameid);
							break;
						}
					} 
				}
			}
		}
	}
	
	/**
	 * Leaves the delete mark in place.
	 */
	private void release(String gameid){
		mCallbacks.remove(gameid);
		mManagers.remove(gameid);
		
	}
	
	/**
	 * 启动下载后台服务
	 * @param ctx
	 */
	private void startDownloadService(Context ctx){
		// An explicit intent to DownloadService; calling startService again while the service runs
		// delivers the intent to the running instance rather than creating a second one.
		Intent intent = new Intent();
		intent.setClass(ctx, DownloadService.class);
		ctx.startService(intent);
	}

	/**
	 * Attaches a listener to a game without starting anything. Like startDownload it replaces the
	 * game's manager, but unlike startDownload it keeps any delete mark.
	 */
	public void registerTaskReceiver(Context ctx ,String gameid, LaodCallBack callBack){
		DownloadManager mDownloadManager  = 
				new DownloadManager(ctx.getContentResolver(), "");
		mManagers.put(gameid, mDownloadManager);
		
		if(callBack != null){
			if(mCallbacks.containsKey(gameid)){
				ArrayList<LaodCallBack> list = mCallbacks.get(gameid);
				if(list.contains(callBack) == false){
					list.add(callBack);
				}
			}else{
				ArrayList<LaodCallBack> list = new ArrayList<LaodCallBack>();
				list.add(callBack);
				mCallbacks.put(gameid, list);
			}
		}
	}
	
	/**
	 * Drops every callback and the manager for the game.
	 */
	public void unRegisterTaskReceiver(Context ctx ,String gameid){
		if(mCallbacks.containsKey(gameid)){
			ArrayList<LaodCallBack> list = mCallbacks.get(gameid);
			list.clear();
			mCallbacks.remove(gameid);
		}
		mManagers.remove(gameid);
	}
	
	/**
	 * Removes just this callback. The list stays in the map even when it becomes empty, and the
	 * manager is kept.
	 */
	public void unRegisterTaskReceiver(Context ctx ,String gameid,LaodCallBack callback){
		if(mCallbacks.containsKey(gameid)){
			ArrayList<LaodCallBack> list = mCallbacks.get(gameid);
			if(list.contains(callback)){
				list.remove(callback);
			}
		}
	}
	
	


}
