/*
 * Plain holder for one banner entry, with every field a String that starts as null.
 * ADPBannerService.parse fills eight of the fields from the JSON keys id, download_url, package,
 * process_name, identifier, banner_v_img, banner_h_img and show_time. Getters and setters do no
 * checking or conversion.
 */
package com.bp.adp.sdk.banner;

public class ADPBanner {
	private String id = null;
	private String download_url = null;
	private String packageName = null;
	private String process_name = null;
	private String identifier = null;
	private String banner_v_img = null;
	private String banner_h_img = null;
	private String show_time = null;
	/**
	 * No JSON key maps to this field in ADPBannerService.parse, so banners built there keep it
	 * null.
	 */
	private String tableImageUrl = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getProcess_name() {
		return process_name;
	}

	public void setProcess_name(String process_name) {
		this.process_name = process_name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getBanner_v_img() {
		return banner_v_img;
	}

	public void setBanner_v_img(String banner_v_img) {
		this.banner_v_img = banner_v_img;
	}

	public String getBanner_h_img() {
		return banner_h_img;
	}

	public void setBanner_h_img(String banner_h_img) {
		this.banner_h_img = banner_h_img;
	}

	public String getShow_time() {
		return show_time;
	}

	public void setShow_time(String show_time) {
		this.show_time = show_time;
	}

	public String getTableImageUrl() {
		return tableImageUrl;
	}

	public void setTableImageUrl(String tableImageUrl) {
		this.tableImageUrl = tableImageUrl;
	}

	/**
	 * Joins all nine fields with their labels for logging; a null field prints as "null".
	 */
	@Override
	public String toString() {
		return "id : " + id + "  download_url : " + download_url + "  packageName : " + packageName + "  process_name : "
				+ process_name + "  identifier : " + identifier + " banner_v_img : " + banner_v_img + "  banner_h_img : " + banner_h_img
				+ "  show_time : " + show_time + "  tableImageUrl : " + tableImageUrl;
	}
}
