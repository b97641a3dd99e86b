/*
 * Builds a fresh TaskInfo from a RecommData record and passes it, with the caller's callback, to
 * DownloadEntry.startDownload. The singleton has no state beyond its own instance.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;

import com.bp.adp.sdk.recommend.RecommData;
import com.jallemex.providers.entry.DownloadEntry;
import com.jallemex.providers.entry.LaodCallBack;
import com.jallemex.providers.entry.PackageUtil;
import com.jallemex.providers.entry.TaskInfo;

/**
 * 启动一个推荐的游戏：已安装则打开，本地已有可用的 apk 则安装，否则下载（都由 DownloadEntry 决定）。
 */
public class StartGameEntry {
	private static StartGameEntry mInstance;

	private StartGameEntry() {
	}

	public static synchronized StartGameEntry getInstance() {
		if (mInstance == null) {
			mInstance = new StartGameEntry();
		}
		return mInstance;
	}

	/**
	 * 推荐数据不带版本号，任务的版本取本机已安装的版本（未安装为 null），
	 * 所以已安装的游戏会被直接打开。callBack 收到下载的进度与结果。
	 */
	public void startGame(Context context, RecommData info, LaodCallBack callBack) {
		// info must be non-null; its package name is the key used to look up the installed
		// version.
		String version = PackageUtil.getLocalAppVersionName(context, info.getPackageName());
		// 新任务：没有记录id、状态与字节数，任务类型 "0" 为普通下载
		TaskInfo task = new TaskInfo(0, info.getId(), info.getName(), info.getIconUrl(), version,
				info.getPackageName(), info.getDownloadUrl(), 0, 0, 0, null, 0, "0");
		// The same callBack object receives this task's progress, which is how StartGameButton
		// gets its label updates.
		DownloadEntry.getInstance().startDownload(context, task, callBack);
	}
}
