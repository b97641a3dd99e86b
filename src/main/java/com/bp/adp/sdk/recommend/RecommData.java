/*
 * Plain bean for one recommended app with seven text fields; initSqlString gives the matching
 * column list, where iconUrl, downloadUrl and packageName map to icon_url, download_url and
 * package_name. StartGameEntry reads id, name, iconUrl, packageName and downloadUrl from it to
 * build a download task.
 */
package com.bp.adp.sdk.recommend;

/**
 * 推荐应用的一条数据（推荐列表、banner与插屏点击时填写），也是 DbHelper 的 data 表的各列。
 */
public class RecommData {
	private String id;
	private String name;
	private String iconUrl;
	private String description;
	private String size;
	private String downloadUrl;
	private String packageName;

	/** data 表的列定义，如 "(_id integer primary key autoincrement, id text, ...)" */
	public static String initSqlString() {
		// Adds an autoincrement _id key besides the seven field columns, so id is stored as text
		// and is not the row key.
		return "(_id integer primary key autoincrement, id text, name text, icon_url text, "
				+ "description text, size text, download_url text, package_name text)";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null, since string concatenation converts them.
		return "id : " + id + "  name : " + name + "  iconUrl : " + iconUrl + "  description : " + description
				+ "  size : " + size + "  downloadUrl : " + downloadUrl + "  packageName : " + packageName;
	}
}
