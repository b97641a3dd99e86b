/*
 * Fills download list rows from a cursor of download records. Column indexes are resolved once in
 * the constructor. bindView then reads the cursor's current row to set the icon, title, progress
 * percent, downloaded and total sizes, and a status label. The adapter works as a normal
 * CursorAdapter through the overrides at the end. A caller that positions the cursor itself, such
 * as DateSortedDownloadAdapter, can instead drive it through newView() and bindView(View).
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallemex.downloadprovider.R;
import com.jallemex.providers.DownloadManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 列表适配器
 * @category 给ListView填充数据
 */
public class DownloadAdapter extends CursorAdapter {
	private Context mContext;
	/**
	 * bindView(View) reads this cursor and not the one CursorAdapter passes in, so it depends on
	 * this cursor's current position.
	 */
	private Cursor mCursor;
	private Resources mResources;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;

	private final int mIdColumnId;// ID
	private final int mGameidColumnId ;// GAME ID
	private final int mIconColumnId ;// ICON
	private final int mGamepackageColumnId ;// GAME PACKAGE
	private final int mVersionColumnId ;// VERSION
	private final int mLoadtypeColumnId ;// LOAD TYPE
	private final int mTitleColumnId;// TITLE
	private final int mStatusColumnId;//STATUS
	private final int mReasonColumnId;//REASON
	private final int mTotalBytesColumnId;//TOTAL
	private final int mCurrentBytesColumnId;//CURRENT
	private final int mMediaTypeColumnId;//MIMETYPE
	private final int mDateColumnId;//DATE

	public DownloadAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.mContext = context;
		this.mCursor = cursor;
		mResources = mContext.getResources();
		mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		// getColumnIndexOrThrow makes the constructor throw IllegalArgumentException if any of
		// these columns is missing, including the custom gameid, icon, gamepackage, version and
		// loadType columns.
		mIdColumnId = cursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID);
		mGameidColumnId = cursor.getColumnIndexOrThrow("gameid");
		mIconColumnId = cursor.getColumnIndexOrThrow("icon");
		mGamepackageColumnId = cursor.getColumnIndexOrThrow("gamepackage");
		mVersionColumnId = cursor.getColumnIndexOrThrow("version");
		mLoadtypeColumnId = cursor.getColumnIndexOrThrow("loadType");
		mTitleColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
		mStatusColumnId= cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mReasonColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
		mTotalBytesColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		mCurrentBytesColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		mMediaTypeColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
		mDateColumnId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
	}

	//第一次加载时构造一个view
	public View newView() {
		// The cast throws ClassCastException unless the root of download_list_item is a
		// DownloadItem.
		return (DownloadItem) LayoutInflater.from(mContext).inflate(
				R.layout.download_list_item, null);
	}
	//每一次更新UI的时候调用
	public void bindView(View view) {
		Log.i("111", "bindView---bindView");
		// A view that is not a DownloadItem is returned untouched.
		if (view instanceof DownloadItem) {
			long id = mCursor.getLong(mIdColumnId);
			((DownloadItem) view).setDownloadId(id);

			retrieveAndSetIcon(view);
			
			String title = mCursor.getString(mTitleColumnId);
			long totalBytes = mCursor.getLong(mTotalBytesColumnId);
			long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
			// An empty title is replaced by the missing_title string resource.
			if (title.length() == 0) {
				title = mResources.getString(R.string.missing_title);
			}
			setTextForView(view, R.id.dl_item_name, title);
			String percent = null;
			// A zero or unknown (-1) total would divide by zero or give a negative percent, so it
			// shows "0.0" with one decimal instead of two. Example: 512 of 2048 bytes gives "25.00".
			if (totalBytes <= 0) {
				percent = "0.0";
			}else{
				float percentValue = currentBytes * 100.0f / totalBytes;
				DecimalFormat decimalFormat = new DecimalFormat("##0.00");
				percent = decimalFormat.format(percentValue);
			}
			setTextForView(view, R.id.dl_item_percent, percent+"%");
			// getSizeText returns an empty string for negative sizes, so an unknown total of -1
			// shows as blank text.
			setTextForView(view, R.id.dl_item_load_size,getSizeText(currentBytes));
			setTextForView(view, R.id.dl_item_total_size, getSizeText(totalBytes));
			
			
			final TextView statusView = (TextView) view.findViewById(R.id.dl_item_status);
			setStatus(statusView);
		}
	}
	

	/**
	 * Formats the last-modified time of the current row. A time before local midnight today shows
	 * only the short date, and a time from today shows only the short time; for example, yesterday
	 * at 18:00 shows a date.
	 */
	private String getDateString() {
		Date date = new Date(mCursor.getLong(mDateColumnId));
		if (date.before(getStartOfToday())) {
			return mDateFormat.format(date);
		} else {
			return mTimeFormat.format(date);
		}
	}

	/**
	 * Returns midnight at the start of the current day in the default time zone, built by zeroing
	 * each field below the day.
	 */
	private Date getStartOfToday() {
		Calendar today = new GregorianCalendar();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}
	
	
	/**
	 * Formatter.formatFileSize gives a localized size text for the given byte count. Negative
	 * sizes keep the empty default.
	 */
	private String getSizeText(long size){
		String sizeText="";
		 if (size >= 0) {
			 sizeText = Formatter.formatFileSize(mContext, size);
		 }
		 return sizeText;
	}

	/**
	 * Sets a fixed label for the row's status. The gameid, icon, version, package and loadType
	 * values are read only for the log line.
	 */
	private void setStatus(TextView textView) {
		int status = mCursor.getInt(mStatusColumnId);
		
		String gameid = mCursor.getString(mGameidColumnId);
		String gameIcon = mCursor.getString(mIconColumnId);
		String gameVersion = mCursor.getString(mVersionColumnId);
		String gamePackage = mCursor.getString(mGamepackageColumnId);
		String loadType = mCursor.getString(mLoadtypeColumnId);
		Log.i("111","status="+status+" mGameid="+gameid+" mGameIcon="+gameIcon+" mGameVersion="+gameVersion
				+" mGamePackage="+gamePackage+" mLoadType="+loadType);
		
		switch (status) {
		case DownloadManager.STATUS_PAUSED:
			if (mCursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
				textView.setText("暂停");
				break;
			}
			textView.setText("暂停");
			break;
		case DownloadManager.STATUS_PENDING:
			textView.setText("等待中");
			break;
		case DownloadManager.STATUS_RUNNING:
			textView.setText("正在下载");
			break;
		case DownloadManager.STATUS_SUCCESS:
			textView.setText("安装");
			break;
		case DownloadManager.STATUS_FAILED:
			textView.setText("下载失败");
			break;
		default:
			// unknown status: leave the text unchanged
			break;
		}
	}

	/**
	 * Maps a status to a string resource. Pending and running share download_running. Paused
	 * splits on the reason column into queued-for-Wi-Fi or paused. Any other status throws
	 * IllegalStateException.
	 */
	private int getStatusStringId(int status) {
		final int statusString;
		switch (status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			statusString = R.string.download_running;
			break;
		case DownloadManager.STATUS_PAUSED:
			if (mCursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
				statusString = R.string.download_queued;
			} else {
				statusString = R.string.download_paused;
			}
			break;
		case DownloadManager.STATUS_SUCCESS:
			statusString = R.string.download_success;
			break;
		case DownloadManager.STATUS_FAILED:
			statusString = R.string.download_error;
			break;
		default:
			throw new IllegalStateException("Unknown status: " + mCursor.getInt(mStatusColumnId));
		}
		return statusString;
	}

	/**
	 * The icon is hidden first so a recycled view does not keep the previous row's icon. When the
	 * row has a media type, the first activity that can view a file of that type supplies the
	 * icon, or a generic file icon is used if none matches. Rows without a media type keep the
	 * icon hidden.
	 */
	private void retrieveAndSetIcon(View view) {
		String mediaType = mCursor.getString(mMediaTypeColumnId);
		final ImageView iconView = (ImageView) view.findViewById(R.id.dl_item_image);
		iconView.setVisibility(View.INVISIBLE);
		if (mediaType != null) {
                Intent mimetypeIntent = new Intent(Intent.ACTION_VIEW);
                // The file URI has an empty path; only the MIME type matters to the activity
                // query.
                mimetypeIntent.setDataAndType(Uri.fromParts("file", "", null), mediaType);
                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(mimetypeIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() == 0) {
                    iconView.setImageResource(R.drawable.ic_download_misc_file_type);
                } else {
                    ResolveInfo info = list.get(0);
                    Drawable icon = info.activityInfo.loadIcon(pm);
                    iconView.setImageDrawable(icon);
                }
                iconView.setVisibility(View.VISIBLE);
            }
	}
	
	/**
	 * A missing viewId gives a NullPointerException, and a view that is not a TextView gives a
	 * ClassCastException.
	 */
	private void setTextForView(View parent, int viewId, String text) {
		final TextView view = (TextView) parent.findViewById(viewId);
		view.setText(text);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//直接返回新构建的view
		return newView();
	}

	/**
	 * Both CursorAdapter overrides ignore their cursor argument and work on mCursor at its current
	 * position.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view);
	}

}
