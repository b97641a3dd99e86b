/*
 * Deletes a download's provider row by id and then its file on disk. A null path removes only the
 * row.
 */
package com.jallemex.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;

import java.io.File;

public class Helpers {
	/** 删除任务记录及其文件 */
	public static void deleteFile(ContentResolver resolver, long id, String path) {
		resolver.delete(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
		if (path != null) {
			new File(path).delete();
		}
	}
}
