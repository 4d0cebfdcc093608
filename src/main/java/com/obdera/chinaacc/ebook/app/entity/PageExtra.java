package com.obdera.chinaacc.ebook.app.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;

public class PageExtra implements Parcelable {

	/** 书籍id */
	private static String bookId = "";
	private static String pageTitle;
	/** 章id */
	private static String chapterId = "";
	/** 节id */
	private static String sectionId = "";
	private static String contentUrl;
	private static String pageUrl;
	private static String audioUrl;

	/** 全屏状态 */
	private static boolean fullScreen = false;
	/** 是否是阅读状态 */
	private static boolean readingActive = false;
	/** 此时的进度条 */
	private static int progress;
	/** 扫描到的码及其页id */
	private static String scanCode;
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

    public PageExtra(Parcel in){
        String[] strs = new String[5];
        in.readStringArray(strs);
        bookId = strs[0];
        chapterId = strs[1];
        sectionId = strs[2];
        pageUrl = strs[3];
        audioUrl = strs[4];
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        fullScreen = bools[0];
        readingActive = bools[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{bookId,chapterId,sectionId,pageUrl,audioUrl});
        dest.writeBooleanArray(new boolean[]{fullScreen,readingActive});
    }

    public static String getBookId() {
		return bookId == null ? "" : bookId;
	}

	public static void setBookId(String bookId) {
        PageExtra.bookId = bookId;
        AppPreferences.getInstance().setUid(bookId);
	}

    public static String getCachedBookId(){
        return AppPreferences.getInstance().getUid();
    }

	public static String getPageTitle() {
        return pageTitle;
    }

	public static void setPageTitle(String pageTitle) {
        PageExtra.pageTitle = pageTitle;
    }

    public static String getChapterId() {
		return chapterId;
	}

	public static void setChapterId(String chapterId) {
        PageExtra.chapterId = chapterId;
	}

    public static String getSectionId() {
        return sectionId;
    }

    public static void setSectionId(String sectionId) {
        PageExtra.sectionId = sectionId;
	}

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean fullScreen) {
        PageExtra.fullScreen = fullScreen;
	}

    public static boolean isReadingActive() {
        return readingActive;
    }

    public static void setReadingActive(boolean readingActive) {
        PageExtra.readingActive = readingActive;
		if(!readingActive){
			PageExtra.chapterId = "";
			PageExtra.bookId = "";
			PageExtra.sectionId = "";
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

    /** The shelf syncs on its next showing (after start, login, a purchase): the fullScreen flag. */
    public static boolean isNeedRefresh() {
        return fullScreen;
    }

    public static void setNeedRefresh(boolean needRefresh) {
        PageExtra.fullScreen = needRefresh;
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
