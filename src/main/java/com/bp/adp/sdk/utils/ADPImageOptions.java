/*
 * Builds Universal Image Loader display options that reuse one placeholder drawable and cache each
 * loaded image both in memory and on disc.
 */
package com.bp.adp.sdk.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ADPImageOptions {

	/** 地址为空或加载失败时显示 defaultImage */
	public static DisplayImageOptions initImageOptions(int defaultImage) {
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(defaultImage)
				.showImageOnFail(defaultImage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}
}
