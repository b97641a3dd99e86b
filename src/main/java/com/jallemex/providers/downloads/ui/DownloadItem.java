/*
 * Provides the root layout of a download list row. It remembers the id of the task it currently
 * displays. The two constructors cover creation in code and inflation from XML.
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 下载列表的一行(download_list_item的根)，记住所显示的任务id
 */
public class DownloadItem extends RelativeLayout {
	private long mDownloadId;

	public DownloadItem(Context context) {
		super(context);
	}

	public DownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDownloadId(long downloadId) {
		mDownloadId = downloadId;
	}
}
