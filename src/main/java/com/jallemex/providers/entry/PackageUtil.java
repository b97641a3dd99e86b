/*
 * Wraps PackageManager and intent calls for checking whether an app is installed, reading version
 * names of installed apps and apk files, launching an installed app, and handing an apk file to
 * the system installer.
 */
package com.jallemex.providers.entry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 应用安装、启动相关工具
 */
public class PackageUtil {

	/** 应用是否已安装 */
	public static boolean checkInstal(Context ctx, String packageName) {
		// Decides installation through the version name, so an installed package whose versionName
		// is null counts as not installed.
		return getLocalAppVersionName(ctx, packageName) != null;
	}

	/** 已安装应用的版本名，未安装返回null */
	public static String getLocalAppVersionName(Context ctx, String packageName) {
		if (packageName == null) {
			return null;
		}
		try {
			// Flag 0 requests only basic package info, and versionName is included in it. An
			// unknown package throws NameNotFoundException, which is mapped to null.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 启动已安装的应用 */
	public static void openAPKByPackage(Context ctx, String packageName) {
		// Does nothing when the package has no launch intent, including when it is not installed.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// NEW_TASK is needed because ctx may be a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	/** 未安装的apk文件的版本名，不是有效apk返回null */
	public static String getUninstallAPKVesionName(Context ctx, String apkPath) {
		// Parses the archive at apkPath without installing it.
		PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? null : info.versionName;
	}

	/** 安装apk文件 */
	public static void instalApkByPath(Context ctx, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the apk MIME type asks the system's package installer to handle the
		// file.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
