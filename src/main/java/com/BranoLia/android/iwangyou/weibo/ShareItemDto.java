/*
 * Holds one share-menu row: its WBMenuType, an image resource id and a title; TYPE is a public
 * field with no accessors.
 */
package com.BranoLia.android.iwangyou.weibo;

/**
 * 分享列表项
 */
public class ShareItemDto {
	public WBMenuType TYPE;
	private int imgId;
	private String itemTitle;

	public int getImgId() {
		return imgId;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}
}
