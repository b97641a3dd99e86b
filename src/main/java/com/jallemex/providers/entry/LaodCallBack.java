package com.jallemex.providers.entry;

/**
 * 下载回调
 */
public abstract class LaodCallBack {
	/**
	 * @param gameid
	 * @param errorReason
	 */
	public abstract void onLoadFail(String gameid , int errorReason);
	
	public abstract void onLoadPauseByNet(String gameid);
	
	public abstract void onLoadPauseByUser(String gameid);
	
	/**
	 * @param gameid
	 * @param status
	 * @param loadBytes
	 * @param sumSize
	 */
	public abstract void onLoadProgress(String gameid,int status, long loadBytes,long sumSize);
	
	public abstract void onLoadSucess(String gameid);
	
	public abstract void onLoadWaiting(String gameid);
	
}
