/*
 * Five constants that ShareItemDto.TYPE uses to tag each share-menu row.
 */
package com.BranoLia.android.iwangyou.weibo;

/**
 * 分享菜单项类型
 */
public enum WBMenuType {
	PERSON_DYN, SINA_WB, TENCENT_WB, QQ_ZONE, CANCLE
}
