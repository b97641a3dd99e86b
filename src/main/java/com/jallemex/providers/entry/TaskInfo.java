/*
 * Carries one download task's app details, status, byte counts, local path, last update time and
 * task type. Every field is set through the single constructor and is read-only afterward except
 * appUrl, which has a setter.
 */
package com.jallemex.providers.entry;

/**
 * 下载任务信息
 */
public class TaskInfo {
	private int taskid;
	private String appid;
	private String appName;
	private String appIcon;
	private String appVersion;
	private String appPackageName;
	private String appUrl;
	private int status;
	private long totalBytes;
	private long loadBytes;
	private String localUri;
	private long lastUpdateTime;
	private String taskType;

	/**
	 * Takes every field in declaration order. No argument is checked, so nulls and negative counts
	 * are stored as given.
	 */
	public TaskInfo(int taskid, String appid, String appName, String appIcon,
			String appVersion, String appPackageName, String appUrl, int status,
			long totalBytes, long loadBytes, String localUri,
			long lastUpdateTime, String taskType) {
		this.taskid = taskid;
		this.appid = appid;
		this.appName = appName;
		this.appIcon = appIcon;
		this.appVersion = appVersion;
		this.appPackageName = appPackageName;
		this.appUrl = appUrl;
		this.status = status;
		this.totalBytes = totalBytes;
		this.loadBytes = loadBytes;
		this.localUri = localUri;
		this.lastUpdateTime = lastUpdateTime;
		this.taskType = taskType;
	}

	public int getTaskid() { return taskid; }
	public String getAppid() { return appid; }
	public String getAppName() { return appName; }
	public String getAppIcon() { return appIcon; }
	public String getAppVersion() { return appVersion; }
	public String getAppPackageName() { return appPackageName; }
	public String getAppUrl() { return appUrl; }
	/**
	 * The only mutator, so the download address can be replaced while every other field stays
	 * fixed.
	 */
	public void setAppUrl(String appUrl) { this.appUrl = appUrl; }
	public int getStatus() { return status; }
	public long getTotalBytes() { return totalBytes; }
	public long getLoadBytes() { return loadBytes; }
	public String getLocalUri() { return localUri; }
	public long getLastUpdateTime() { return lastUpdateTime; }
	public String getTaskType() { return taskType; }
}
