/*
 * Holds the provider's content URI and the integer statuses DownloadService writes to the status
 * column. HTTP error codes are stored as statuses unchanged, which is why isStatusError tests the
 * HTTP error range.
 */
package com.jallemex.providers.downloads;

import android.net.Uri;

/**
 * 下载provider的地址与原始状态值
 */
public final class Downloads {
	public static final String AUTHORITY = "com.jallemex.providers.downloads";
	public static final Uri ALL_DOWNLOADS_CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	/** 移动网络下不允许下载，等待WiFi */
	public static final int STATUS_QUEUED_FOR_WIFI = 196;
	public static final int STATUS_SUCCESS = 200;
	/** 服务器返回了无法处理的响应码 */
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	/** 传输中断或数据不完整 */
	public static final int STATUS_HTTP_DATA_ERROR = 495;

	private Downloads() {
	}

	/** 4xx、5xx为出错状态 */
	public static boolean isStatusError(int status) {
		// Covers 400 through 599, so 404 and 503 are errors while 600 and 399 are not.
		return status >= 400 && status < 600;
	}
}
