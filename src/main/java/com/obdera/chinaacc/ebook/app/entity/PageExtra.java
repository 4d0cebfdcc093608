/*
 * Keeps the session's user and page state in static fields, so every caller shares one copy.
 * Setting the user id also stores it in AppPreferences, and getCachedUserId reads that stored
 * value back. Logging out through setLoggedIn(false) clears the in-memory session. Parceling
 * carries only five strings and two flags, and reading a parcel overwrites the shared statics for
 * the whole process.
 */
package com.obdera.chinaacc.ebook.app.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;

public class PageExtra implements Parcelable {

	/** 用户id */
	private static String userId = "";
	private static String versionName;
	/** 会话id */
	private static String sessionId = "";
	/** 用户名 */
	private static String userName = "";
	private static String contentUrl;
	private static String pageUrl;
	private static String audioUrl;

	/** 书架是否需要刷新 */
	private static boolean needRefresh = false;
	/** 是否已登录 */
	private static boolean loggedIn = false;
	/** 此时的进度条 */
	private static int progress;
	/** 扫描到的码及其页id */
	private static String scanCode;
	/**
	 * Starts at -1 and stays there until a scan sets it.
	 */
	private static int scanId = -1;

	public static final Creator<PageExtra> CREATOR =  ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PageExtra>() {

		@Override
		public PageExtra createFromParcel(Parcel in, ClassLoader loader) {
			return new PageExtra(in);
		}

		@Override
		public PageExtra[] newArray(int size) {
			return new PageExtra[size];
		}

	});

    /**
     * Reads must match writeToParcel's order: the strings userId, sessionId, userName, pageUrl and
     * audioUrl, then the flags needRefresh and loggedIn. versionName, contentUrl, progress and the
     * scan fields are not carried and keep their current values.
     */
    public PageExtra(Parcel in){
        String[] strs = new String[5];
        in.readStringArray(strs);
        userId = strs[0];
        sessionId = strs[1];
        userName = strs[2];
        pageUrl = strs[3];
        audioUrl = strs[4];
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        needRefresh = bools[0];
        loggedIn = bools[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{userId,sessionId,userName,pageUrl,audioUrl});
        dest.writeBooleanArray(new boolean[]{needRefresh,loggedIn});
    }

    public static String getUserId() {
		// A null id is returned as "", so callers can test emptiness without a null check.
		return userId == null ? "" : userId;
	}

	public static void setUserId(String userId) {
        PageExtra.userId = userId;
        // The id is also written to preferences, and it survives even after setLoggedIn(false)
        // clears the in-memory copy.
        AppPreferences.getInstance().setUid(userId);
	}

    public static String getCachedUserId(){
        return AppPreferences.getInstance().getUid();
    }

	public static String getVersionName() {
        return versionName;
    }

	public static void setVersionName(String versionName) {
        PageExtra.versionName = versionName;
    }

    public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
        PageExtra.sessionId = sessionId;
	}

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        PageExtra.userName = userName;
	}

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        PageExtra.loggedIn = loggedIn;
		// Logging out clears the session id, user id, user name, content address and progress.
		// pageUrl, audioUrl, versionName, the scan fields and the stored preference id are left as
		// they are.
		if(!loggedIn){
			PageExtra.sessionId = "";
			PageExtra.userId = "";
			PageExtra.userName = "";
			PageExtra.contentUrl = "";
			PageExtra.progress = 0;
		}
	}

	public static String getContentUrl() {
        return contentUrl;
    }

	public static void setContentUrl(String contentUrl) {
		PageExtra.contentUrl = contentUrl;
	}

    public static int getProgress() {
        return progress;
    }

    public static void setProgress(int progress) {
        PageExtra.progress = progress;
    }

    /** The shelf syncs on its next showing (after start, login, a purchase). */
    public static boolean isNeedRefresh() {
        return needRefresh;
    }

    public static void setNeedRefresh(boolean needRefresh) {
        PageExtra.needRefresh = needRefresh;
    }

    public static String getScanCode() {
        return scanCode;
    }

    public static void setScanCode(String scanCode) {
        PageExtra.scanCode = scanCode;
    }

    public static int getScanId() {
        return scanId;
    }

    public static void setScanId(int scanId) {
        PageExtra.scanId = scanId;
    }

}
