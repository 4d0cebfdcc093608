/*
 * Holds the descriptive data for one app, including its package name, version, icon, category and
 * download address. AppLaunchHelper reads the package name to check whether the app is installed
 * and reads the download address to open it.
 */
package com.obdera.chinaacc.ebook.app.entity;

public class AppInfo {
	/**
	 * Every field is public and also has an accessor, so callers can use either. Until set,
	 * strings are null and versionCode is 0.
	 */
	public String appName;
	public String packageName;
	public String versionName;
	public String iconUrl;
	public String description;
	public String category;
	public String url;
	public String remark;
	public int versionCode;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

}
