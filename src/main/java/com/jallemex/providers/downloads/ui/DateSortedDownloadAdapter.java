/*
 * Supplies child row views for an expandable list whose grouping is handled by
 * DateSortedExpandableListAdapter, which is built with the status column index. Each child view is
 * created and filled by a DownloadAdapter that shares the same cursor.
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jallemex.providers.DownloadManager;

/**
 * A custom subclass of ExpandableListAdapter to use for downloads grouped by
 * date.
 */
public class DateSortedDownloadAdapter extends DateSortedExpandableListAdapter {
    private DownloadAdapter mDelegate;

    public DateSortedDownloadAdapter(Context context, Cursor c) {
        super(context, c, c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        mDelegate = new DownloadAdapter(context, c);
    }

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Only a RelativeLayout is reused; any other view is replaced by a freshly inflated item.
		if (convertView == null ||
				!(convertView instanceof RelativeLayout)) {
			convertView = mDelegate.newView();
		}
		// bindView reads the shared cursor's current row, so the cursor must be positioned first.
		// If the move fails, a recycled view keeps its old contents.
		if (moveCursorToChildPosition(groupPosition, childPosition)) {
			mDelegate.bindView(convertView);
		}
		return convertView;
	}
}
