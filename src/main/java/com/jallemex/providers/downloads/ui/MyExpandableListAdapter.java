/*
 * Turns two download cursors into a two-group expandable list: group 0 shows active tasks from the
 * loading cursor and group 1 shows finished tasks from the history cursor. Each child row is a
 * DownloadItem filled from the current cursor row with its name, percentage, sizes and a status
 * button. Clicking the status button pauses, resumes, restarts, installs or opens the task,
 * depending on its status. A finished download whose package is already installed is marked in the
 * provider, and a main-thread handler then requeries the history cursor and redraws the list. When
 * a size is unknown it is fetched over HTTP on a background thread and written back to the
 * provider.
 */
package com.jallemex.providers.downloads.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallemex.downloadprovider.R;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.dialog.IWTipsAction;
import com.jallemex.providers.dialog.IWTipsUtil;
import com.jallemex.providers.downloads.Downloads;
import com.jallemex.providers.downloads.Helpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private Cursor mLodingTaskCursor;
	private Cursor mHistoryTaskCursor;
	private Resources mResources;
	private DownloadManager mDownloadManager;
	private ContentResolver mResolver;
	private Cursor[] mCursors;
	/**
	 * Content view built by initPopView; showPop reads it immediately afterwards, so the two calls
	 * must stay in that order.
	 */
	private View mPopView;
	/**
	 * Progress and version areas of the row that setStatus is binding right now; showVersion
	 * toggles them, so they are only valid during that bind.
	 */
	private LinearLayout versionLay;
	private LinearLayout proLay;

	/**
	 * Column indexes are cached in getChildView only when a new row is inflated, and every bind
	 * helper reads them.
	 */
	private int mIconColumnId;
	private int mTitleColumnId;
	private int mStatusColumnId;
	private int mCurrentBytesColumnId;
	private int mTotalBytesColumnId;
	private int mDateColumnId;
	private int mIdColumnId;
	private int mGameidColumnId;
	private int mUrlColumnId;
	private int mLocalUriColumnId;
	private int mMediaTypeColumnId;
	private int mGamepackageColumnId;
	private int mLoadtypeColumnId;
	private int mVersionColumnId;
	private int mReasonColumnId;

	public MyExpandableListAdapter(Context context, Cursor lodingTaskCursor,
			Cursor historyTaskCursor, DownloadManager downloadManager) {
		super();
		mContext = context;
		mLodingTaskCursor = lodingTaskCursor;
		mHistoryTaskCursor = historyTaskCursor;
		mCursors = new Cursor[] { lodingTaskCursor, historyTaskCursor };
		mResources = mContext.getResources();
		mDownloadManager = downloadManager;
		mResolver = context.getContentResolver();
	}

	/**
	 * Only swaps the reference and does not notify the list, so the caller must call
	 * notifyDataSetChanged before rows refresh.
	 */
	public void setLoadingTaskCursor(Cursor loadingTaskCursor) {
		mLodingTaskCursor = loadingTaskCursor;
	}

	public void setHistoryTaskCursor(Cursor historyTaskCursor) {
		mHistoryTaskCursor = historyTaskCursor;
	}

	public Cursor getLodingTaskCursor() {
		return mLodingTaskCursor;
	}

	public Cursor getHistoryTaskCursor() {
		return mHistoryTaskCursor;
	}

	/**
	 * Returns null for every child, because getChildView reads straight from the cursors instead
	 * of going through item objects.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * The id is just the position, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Cursor cursor;
		// Group 0 binds against the loading cursor and any other group binds against the history
		// cursor.
		if (groupPosition == 0) {
			cursor = mLodingTaskCursor;
		} else {
			cursor = mHistoryTaskCursor;
		}
		// Moves the shared cursor to this child's row; every helper below reads the current row,
		// so this step must come before them.
		cursor.moveToPosition(childPosition);
		if (convertView == null) {
			convertView = (DownloadItem) LayoutInflater.from(mContext).inflate(
					R.layout.download_list_item, null);
			// These indexes are taken from whichever cursor the first inflated row used and are
			// reused for both groups. Both cursors must therefore expose these columns at the same
			// positions.
			mIdColumnId = cursor.getColumnIndexOrThrow("_id");
			mUrlColumnId = cursor.getColumnIndexOrThrow("uri");
			mGameidColumnId = cursor
					.getColumnIndexOrThrow("gameid");
			mIconColumnId = cursor.getColumnIndexOrThrow("icon");
			mGamepackageColumnId = cursor
					.getColumnIndexOrThrow("gamepackage");
			mVersionColumnId = cursor
					.getColumnIndexOrThrow("version");
			mLoadtypeColumnId = cursor
					.getColumnIndexOrThrow("loadType");
			mTitleColumnId = cursor.getColumnIndexOrThrow("title");
			mStatusColumnId = cursor.getColumnIndexOrThrow("status");
			mReasonColumnId = cursor
					.getColumnIndexOrThrow("reason");
			mTotalBytesColumnId = cursor
					.getColumnIndexOrThrow("total_size");
			mCurrentBytesColumnId = cursor
					.getColumnIndexOrThrow("bytes_so_far");
			mLocalUriColumnId = cursor
					.getColumnIndexOrThrow("local_uri");
			mMediaTypeColumnId = cursor
					.getColumnIndexOrThrow("media_type");
			mDateColumnId = cursor
					.getColumnIndexOrThrow("last_modified_timestamp");
		}
		// Any exception while filling the row is swallowed, and the view is still returned to the
		// list.
		try {
			initChildItem((DownloadItem) convertView, cursor);
		} catch (Exception e) {
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// Group 0 counts loading tasks and every other group counts history tasks; getGroupCount
		// fixes the number of groups at two.
		if (groupPosition == 0) {
			Log.i("111", "mLodingTaskCursor.getCount()="
					+ mLodingTaskCursor.getCount());
			count = mLodingTaskCursor.getCount();
		} else {
			Log.i("111", "mHistoryTaskCursor.getCount()="
					+ mHistoryTaskCursor.getCount());
			count = mHistoryTaskCursor.getCount();
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RelativeLayout item;
		if (convertView != null && convertView instanceof TextView) {
			item = (RelativeLayout) convertView;
		} else {
			item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
					R.layout.list_group_item, null);
		}
		TextView table = (TextView) item.findViewById(R.id.group_item_table);
		TextView count = (TextView) item.findViewById(R.id.group_item_count);
		if (groupPosition == 0) {
			table.setText("正在下载");
		} else {
			table.setText("历史记录");
		}
		// The header shows the child count in brackets, so a history cursor with 3 rows gives
		// "(3)".
		count.setText("(" + getChildrenCount(groupPosition) + ")");
		return item;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Fills a download row with title, progress, sizes and status.
	 */
	private void initChildItem(DownloadItem view, final Cursor cursor) {
		// The id is stored on the row view and captured by the delete listener below.
		final long downloadId = cursor.getLong(mIdColumnId);
		view.setDownloadId(downloadId);
		retrieveAndSetIcon(view, cursor);
		float percent = 0f;
		String gameName = cursor.getString(mTitleColumnId);
		long totalBytes = cursor.getLong(mTotalBytesColumnId);
		long currentBytes = cursor.getLong(mCurrentBytesColumnId);
		String sizePercent = "0.00";
		// A missing or empty title is replaced with the placeholder string, so the row never shows
		// a blank name.
		if (gameName == null || gameName.length() == 0) {
			gameName = mResources.getString(R.string.missing_title);
		}
		setTextForView(view, R.id.dl_item_name, gameName);
		// Size -1 means unknown. The row shows 0.00% with a total of zero, and a background fetch
		// is started that writes the real length to the provider.
		if (totalBytes == -1) {// unusual num
			Log.i("111", "totalBytes=-1");
			sizePercent = "0.00";
			totalBytes = 0;
			getTotalBytes(cursor);
		} else {
			// Percentages are computed as floats. For example, 512 of 2048 bytes gives 25.0, which
			// the two-decimal pattern formats as "25.00", and 1 of 3 bytes gives "33.33".
			percent = currentBytes * 100.0f / totalBytes;
			DecimalFormat df = new DecimalFormat("##0.00");// 格式化小数，不足的补0
			sizePercent = df.format(percent);
		}
		setTextForView(view, R.id.dl_item_percent, sizePercent + "%");

		// Uses the raw byte count from the cursor, so a negative value yields an empty label
		// through getSizeText.
		String loadSize = getSizeText(currentBytes);
		setTextForView(view, R.id.dl_item_load_size, loadSize);
		String totalSize = getSizeText(totalBytes);
		setTextForView(view, R.id.dl_item_total_size, totalSize);

		TextView status = (TextView) view.findViewById(R.id.dl_item_status);
		setStatus(status, cursor, view);
		// Tapping anywhere on the row asks for confirmation before this row's task and its file
		// are deleted; its values are taken now, as the shared cursor moves on to other rows.
		final String localUri = cursor.getString(mLocalUriColumnId);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteTask(downloadId, localUri);
			}
		});
	}

	private void retrieveAndSetIcon(View convertView, Cursor cursor) {
		cursor.getString(mIconColumnId);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.dl_item_image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	private void setTextForView(View v, int viewId, String text) {
		TextView view = (TextView) v.findViewById(viewId);
		view.setText(text);
	}

	private String getSizeText(long size) {
		String sizeText = "";
		// Negative sizes produce an empty string instead of a formatted size.
		if (size >= 0) {
			sizeText=Formatter.formatFileSize(mContext,
					size);
		}
		return sizeText;
	}
	private void setStatus(TextView view, Cursor cursor, DownloadItem item) {
		int status = cursor.getInt(mStatusColumnId);
		final int downloadId = cursor.getInt(mIdColumnId);
		cursor.getString(mGameidColumnId);
		cursor.getString(mIconColumnId);
		cursor.getString(mLoadtypeColumnId);

		// Overwrites the shared layout fields with this row's views and resets the row to show
		// progress; the success statuses switch it to the version area.
		proLay = (LinearLayout) item.findViewById(R.id.dl_item_load_progress);
		versionLay = (LinearLayout) item.findViewById(R.id.dl_item_version_lay);
		proLay.setVisibility(LinearLayout.VISIBLE);
		versionLay.setVisibility(LinearLayout.INVISIBLE);
		// Any status not listed here leaves the text and background untouched.
		switch (status) {
		case DownloadManager.STATUS_PENDING:
			view.setText("等待中");
			view.setBackgroundResource(R.drawable.dl_status_waiting);
			break;
		case DownloadManager.STATUS_RUNNING:
			view.setText("正在下载");
			view.setBackgroundResource(R.drawable.dl_status_waiting);
			break;
		case DownloadManager.STATUS_PAUSED:
			view.setBackgroundResource(R.drawable.dl_status_waiting);
			if (cursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
				view.setText("暂停");
			} else {
				view.setText("暂停");
			}
			break;
		case DownloadManager.STATUS_FAILED:
			view.setText("下载失败");
			view.setBackgroundResource(R.drawable.dl_status_waiting);
			break;
		case DownloadManager.STATUS_SUCCESS:
			Log.i("111", "STATUS_SUCCESSFUL: status=" + status);
			String gamePackage = cursor.getString(mGamepackageColumnId);
			// checkIfInstal both tests the package and, when it is installed, updates this
			// download's status in the provider.
			if (checkIfInstal(downloadId, gamePackage)) {
				view.setText("打开");
				view.setBackgroundResource(R.drawable.dl_status_instal);
				// treat as installed so the click opens the app
				status = 32;
				// Posts to the main-thread handler, which requeries the history cursor and redraws
				// the list so the provider change is picked up.
				mHanlder.sendEmptyMessage(1);
			} else {
				view.setText("安装");
				view.setBackgroundResource(R.drawable.dl_status_instal);
			}
			showVersion(cursor);
			break;
		case 32:
			view.setText("打开");
			view.setBackgroundResource(R.drawable.dl_status_instal);
			showVersion(cursor);
			break;
		default:
			break;
		}
		// The listener captures this copy, so a row whose status was switched from 8 to 32 above
		// opens the app instead of installing it; it also keeps this row's file and package.
		final int curStatus = status;
		final String localUri = cursor.getString(mLocalUriColumnId);
		final String gamePackage = cursor.getString(mGamepackageColumnId);
		// This listener sits on the status view only; clicks on the rest of the row go to the
		// delete listener set in initChildItem.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Running and pending tasks are both paused, a failed task is restarted, and a
				// paused task is resumed. A successful download is installed from its local file,
				// and status 32 launches the installed package.
				if (curStatus == DownloadManager.STATUS_RUNNING) {
					mDownloadManager.pauseDownload(new long[] { downloadId });
				} else if (curStatus == DownloadManager.STATUS_PENDING) {
					mDownloadManager.pauseDownload(new long[] { downloadId });
				} else if (curStatus == DownloadManager.STATUS_FAILED) {
					mDownloadManager.restartDownload(downloadId);
				} else if (curStatus == DownloadManager.STATUS_PAUSED) {
					mDownloadManager.resumeDownload(new long[] { downloadId });
				} else if (curStatus == DownloadManager.STATUS_SUCCESS) {
					mDownloadManager.instalCurrentDownload(mContext, localUri);
				} else if (curStatus == 32) {
					openAPKByPackage(mContext, gamePackage);
				}
			}
		});
	}

	/**
	 * Relies on proLay and versionLay having just been set by setStatus for the same row; it hides
	 * progress and shows the version, with a placeholder when the version is null.
	 */
	private void showVersion(Cursor cursor) {
		proLay.setVisibility(LinearLayout.INVISIBLE);
		versionLay.setVisibility(LinearLayout.VISIBLE);
		TextView version = (TextView) versionLay
				.findViewById(R.id.dl_item_version);
		String gameVersion = cursor.getString(mVersionColumnId);
		if (gameVersion == null) {
			gameVersion = "未知";
		}
		version.setText(gameVersion);
	}

	/** 如果已安装则将数据库中数据更改标识 */
	private boolean checkIfInstal(int downloadId, String gamePackage) {
		// Returns true only when the package is installed. In that case it first writes status 204
		// to this download's row.
		boolean install = false;
		if (checkInstal(gamePackage)) {
			Uri uri = ContentUris.withAppendedId(
					Downloads.ALL_DOWNLOADS_CONTENT_URI, downloadId);
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(204));
			mContext.getContentResolver().update(uri, values, null, null);
			install = true;
		}
		return install;
	}

	/**
	 * 传入包名查询手机是否安装指定的软件
	 */
	public boolean checkInstal(String packageName) {
		boolean installed = false;
		PackageManager packageManager = mContext.getPackageManager();
		// getPackageInfo throws NameNotFoundException when the package is absent; that exception
		// is caught, so the method returns false instead of failing.
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			if (info != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}

	public void openAPKByPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();// 获得PackageManager对象
		// The launch intent is null when the package has no launchable activity, and then nothing
		// is started.
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	private void getTotalBytes(Cursor cursor) {
		// The URL and id are read now, on the calling thread, because the cursor moves to other
		// rows before the worker thread runs.
		final String url = cursor.getString(mUrlColumnId);
		final int id = cursor.getInt(mIdColumnId);
		Log.i("111", "getTotalBytes-----");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL urlCon = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) urlCon
							.openConnection();
					// The connect and read timeouts are 5000 ms. The request runs off the UI thread
					// because network access is not allowed on the main thread.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.setRequestMethod("GET");
					// getContentLength returns -1 when the server sends no length, and that value
					// is what gets stored.
					int fileSize = connection.getContentLength();
					connection.disconnect();
					Uri uri = ContentUris.withAppendedId(
							Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
					ContentValues values = new ContentValues();
					// Writes the total_bytes column of this download's row; the provider update is
					// what lets later binds show the real size.
					values.put("total_bytes", Integer.valueOf(fileSize));
					mContext.getContentResolver().update(uri, values, null,
							null);
					Log.i("111", "getTotalBytes: fileSize=" + fileSize);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void showPop(Context context, View showView, int x, int y,
			Cursor cursor) {
		PopupWindow popShow = new PopupWindow(context);
		// initPopView must run first, since it builds the mPopView that setContentView uses on the
		// next lines.
		initPopView(popShow, cursor);
		popShow.setFocusable(true);
		popShow.setContentView(mPopView);
		// Sizes are given in dp and converted to pixels, so at density 2.0 the width is 260 px and
		// the height is 240 px.
		int w = dip2px(context, Float.parseFloat("130"));
		int h = dip2px(context, Float.parseFloat("120"));
		popShow.setWidth(w);
		popShow.setHeight(h);
		popShow.setBackgroundDrawable(context.getResources().getDrawable(
				R.color.transparent));
		// The horizontal offset x - w places the popup so that its right edge sits at x relative
		// to the anchor view.
		popShow.showAsDropDown(showView, x - w, 0);
	}

	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, so 130 dp at density 1.5 is
		// 195.5, which becomes 195.
		return (int) (dpValue * scale + 0.5f);
	}

	private void initPopView(final PopupWindow pop, final Cursor cursor) {
		mPopView = LayoutInflater.from(mContext).inflate(R.layout.dl_pop_show,
				null);
		final RelativeLayout delete = (RelativeLayout) mPopView
				.findViewById(R.id.dl_pop_delete);
		final long downloadId = cursor.getLong(mIdColumnId);
		String localUri = cursor.getString(mLocalUriColumnId);
		if (localUri != null && localUri.length() > 7)
			localUri = localUri.substring("file:\\".length() + 1);
		final String path = localUri;
		android.view.View.OnClickListener popListener = new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (v == delete) {
					Log.i("111", "path=" + path);
					IWTipsUtil.showTips(mContext, "是否删除该任务?",
							new IWTipsAction() {
								@Override
								public void actionSure() {
									Helpers.deleteFile(mResolver, downloadId,
											path);
								}

								@Override
								public void actionCancle() {
								}
							}, -1L);
				}
				// The popup is dismissed after any click inside it, whether or not the delete
				// entry was tapped.
				pop.dismiss();
			}
		};
		delete.setOnClickListener(popListener);
	}

	private void deleteTask(final long downloadId, String localUri) {
		// Uses the same seven-character strip as initPopView, turning a file URI into a plain path
		// before it is handed to Helpers.deleteFile.
		if (localUri != null && localUri.length() > 7)
			localUri = localUri.substring("file:\\".length() + 1);
		final String path = localUri;
		// The deletion runs only from actionSure; cancelling does nothing.
		IWTipsUtil.showTips(mContext, "是否删除该任务?", new IWTipsAction() {
			@Override
			public void actionSure() {
				Helpers.deleteFile(mResolver, downloadId, path);
			}

			@Override
			public void actionCancle() {
			}
		}, -1L);
	}

	/**
	 * Bound to the main looper, so setStatus can post here and the requery and
	 * notifyDataSetChanged run on the UI thread.
	 */
	private Handler mHanlder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only message 1 is handled: it reloads the history cursor and asks the list to
				// rebind every visible row.
				mHistoryTaskCursor.requery();
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

}
