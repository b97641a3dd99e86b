/*
 * Builds an expandable list whose groups come from the values of one cursor column. It records,
 * per group, the cursor positions of its rows. The grouping is rebuilt and the list refreshed
 * whenever the cursor reports a change. Child lookups move the shared cursor to the stored
 * position before reading. Group headers show a fixed title for each download status, and
 * subclasses supply the child views.
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jallemex.providers.DownloadManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按游标中一列(下载状态)的值分组的可展开列表适配器：每个不同的值为一组(按首次出现的顺序)，
 * 组内为该值的行。子项视图由子类提供。
 */
public abstract class DateSortedExpandableListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private Cursor mCursor;
	/**
	 * Index of the column whose string value decides each row's group.
	 */
	private int mColumn;
	private List<String> mGroupValues = new ArrayList<String>();
	/**
	 * Parallel to mGroupValues: entry g holds the cursor positions of group g, in cursor order.
	 */
	private List<List<Integer>> mGroupRows = new ArrayList<List<Integer>>();

	public DateSortedExpandableListAdapter(Context context, Cursor cursor, int column) {
		mContext = context;
		mCursor = cursor;
		mColumn = column;
		buildGroups();
		// When the cursor's data changes, positions can shift, so both lists are rebuilt before
		// the view is told to redraw.
		cursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				buildGroups();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Assigns both lists as new objects, so readers see either the old grouping or the new one,
	 * never a partly built one.
	 */
	private void buildGroups() {
		Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		// Stops at the first position moveToPosition rejects, which is the row count. An empty
		// cursor yields no groups.
		for (int i = 0; mCursor.moveToPosition(i); i++) {
			String value = mCursor.getString(mColumn);
			// LinkedHashMap keeps groups in first-seen order. For example, values 192, 190, 192
			// give group "192" with rows [0, 2], then group "190" with [1].
			if (!groups.containsKey(value)) {
				groups.put(value, new ArrayList<Integer>());
			}
			groups.get(value).add(i);
		}
		mGroupValues = new ArrayList<String>(groups.keySet());
		mGroupRows = new ArrayList<List<Integer>>(groups.values());
	}

	/** 把游标移到该组的第childPosition行 */
	public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
		// Out-of-range indices return false instead of throwing, so getChildId can fall back to
		// -1.
		if (groupPosition >= mGroupRows.size()
				|| childPosition >= mGroupRows.get(groupPosition).size()) {
			return false;
		}
		return mCursor.moveToPosition(mGroupRows.get(groupPosition).get(childPosition));
	}

	@Override
	public int getGroupCount() {
		return mGroupValues.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroupRows.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupValues.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the child's cursor position as an Integer, not row data.
		return mGroupRows.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Reads the id column at the child's row, or returns -1 when the position is out of range.
		return moveCursorToChildPosition(groupPosition, childPosition)
				? mCursor.getLong(mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) : -1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions that change after every rebuild, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/** 组标题：该组的状态 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Reuses convertView only if it is a TextView, which is the root of
		// simple_expandable_list_item_1.
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: (TextView) LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_expandable_list_item_1, parent, false);
		view.setText(statusTitle(mGroupValues.get(groupPosition)));
		return view;
	}

	private static String statusTitle(String status) {
		// Group values are the column's strings, so they are parsed back to status numbers here.
		switch (Integer.parseInt(status)) {
		case DownloadManager.STATUS_PENDING:
			return "等待中";
		case DownloadManager.STATUS_RUNNING:
			return "正在下载";
		case DownloadManager.STATUS_PAUSED:
			return "暂停";
		case DownloadManager.STATUS_SUCCESS:
			return "下载完成";
		case DownloadManager.STATUS_FAILED:
			return "下载失败";
		// Any value other than the five named statuses gets this title.
		default:
			return "已安装";
		}
	}
}
