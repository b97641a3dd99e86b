/*
 * Checks whether this app's process currently has foreground importance by scanning
 * ActivityManager's list of running processes.
 */
package com.bp.adp.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ADPAppUtil {

	/**
	 * 本应用的进程是否在前台：在运行的进程中找本包名的进程，其重要性为 IMPORTANCE_FOREGROUND。
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null list counts as background.
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only a process named exactly like the package matches, so a separate process, such
			// as one with a colon suffix, is not checked.
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
