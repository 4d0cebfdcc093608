/*
 * Stores the app's user settings and small flags as key-value pairs in the shared preferences
 * object inherited from BasePreferences, reached through one lazily created instance. Each setter
 * opens an editor, writes one key and commits synchronously before returning, so a read right
 * after sees the new value. Each getter returns a fixed default when its key is absent. Some keys
 * are built at call time from a trimmed caller key, a question id or the current date, which makes
 * those flags per item or per day.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.content.SharedPreferences.Editor;

import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.frame.config.BasePreferences;
import com.obdera.frame.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferences extends BasePreferences {

	/**
	 * The first call creates the instance; every later call returns that same object.
	 */
	public static AppPreferences getInstance() {
		if (null == instance) {
			instance = new AppPreferences();
		}
		return instance;
	}

	protected static AppPreferences instance = null;
	
	/**
	 * Only these three keys live in fields. Every other key is a string literal repeated in its
	 * getter and its setter, so a rename must change both places.
	 */
	private static String VERSION_KEY = "version";
	private static String START_TIME_KEY = "START_TIME";
	private static String DEBUG_KEY = "is_using_debug";
	
	public void setAppFirstStart(boolean state) {
		Editor editor = preferences.edit();
		editor.putBoolean("app_first_start", state);
		editor.commit();
	}
	
	public String getUid() {
		return preferences.getString("uid", "");
	}

	/**
	 * setUid and setUidValue write the same uid key, so either one overwrites the other. getUid
	 * returns an empty string until one of them has run.
	 */
	public void setUid(String state) {
		Editor editor = preferences.edit();
		editor.putString("uid", state);
		editor.commit();
	}
	
	public String getBookShelfErratum() {
		return preferences.getString("book_shelf_erratum", "");
	}
	
	public void setBookShelfErratum(String state) {
		Editor editor = preferences.edit();
		editor.putString("book_shelf_erratum", state);
		editor.commit();
	}
	
	public void setUidValue(String state) {
		Editor editor = preferences.edit();
		editor.putString("uid", state);
		editor.commit();
	}
	
	/**
	 * Skips the write when url is empty by StringUtil.isNotNull or is the literal text null, so an
	 * earlier stored URL survives. The key is trimmed and suffixed, so key " book1 " is stored
	 * under "book1image_url". A null key throws NullPointerException from trim.
	 */
	public void setImageUrl(String key, String url){
		if(StringUtil.isNotNull(url) && !"null".equals(url)){
			Editor editor = preferences.edit();
			editor.putString(key.trim()+"image_url", url);
			editor.commit();
		}
	}
	
	/**
	 * Looks up the same trimmed, suffixed key and turns a stored literal null into an empty
	 * string, so callers only need to test for empty.
	 */
	public String getImageUrl(String key){
		String url = preferences.getString(key.trim()+"image_url", "");
		if("null".equals(url)){
			url = "";
		}
		return url;
	}

	public void setVersion(int versionCode) {
		Editor ed = preferences.edit();
		ed.putInt(VERSION_KEY, versionCode);
		ed.commit();
	}

	/**
	 * Returns 0 until setVersion runs, so any positive version code is greater than the stored
	 * value on first launch.
	 */
	public int getVersion() {
		return preferences.getInt(VERSION_KEY, 0);
	}

	public boolean hasShowHotRecomm() {
		return preferences.getBoolean("has_show_hotrecomm", false);
	}

	public void setHasShowHotRecomm(boolean hasShow) {
		Editor ed = preferences.edit();
		ed.putBoolean("has_show_hotrecomm", hasShow);
		ed.commit();
	}
	

	public String getLeadMajorId() {
		return preferences.getString("lead_major_id", "");
	}
	public void setLeadMajorId(String majorId) {
		Editor ed = preferences.edit();
		ed.putString("lead_major_id", majorId);
		ed.commit();
	}

	public boolean isNightModel() {
		return preferences.getBoolean("nightModel", false);
	}

	public void setNightModel(boolean b2) {
		Editor ed = preferences.edit();
		ed.putBoolean("nightModel", b2);
		ed.commit();
	}

	/**
	 * Reader settings fall back to fixed defaults when unset: brightness 50, text size 18, text
	 * style 1, line spacing 80, page-turn mode 2 and theme 0.
	 */
	public int getBrightness() {
		return preferences.getInt("Brightness", 50);
	}

	public void setBrightness(int ii) {
		Editor ed = preferences.edit();
		ed.putInt("Brightness", ii);
		ed.commit();
	}

	/**
	 * ReadFirstRun and fbxFirst both default to true, so each reports a first run until its setter
	 * stores false.
	 */
	public boolean isReadFirstRun() {
		return preferences.getBoolean("ReadFirstRun", true);
	}

	public void setReadFirstRun(boolean b2) {
		Editor ed = preferences.edit();
		ed.putBoolean("ReadFirstRun", b2);
		ed.commit();
	}
	
	public boolean isFbxFirst() {
		return preferences.getBoolean("fbxFirst", true);
	}

	public void setFbxFirst(boolean b2) {
		Editor ed = preferences.edit();
		ed.putBoolean("fbxFirst", b2);
		ed.commit();
	}

	public int getReadTheme() {
		return preferences.getInt("ReadTheme", 0);
	}

	public void setReadTheme(int ii) {
		Editor ed = preferences.edit();
		ed.putInt("ReadTheme", ii);
		ed.commit();
	}

	public int getReadTextSize() {
		return preferences.getInt("ReadTextSize", 18);
	}

	public void setReadTextSize(int ii) {
		Editor ed = preferences.edit();
		ed.putInt("ReadTextSize", ii);
		ed.commit();
	}

	/**
	 * Text style and line spacing have getters only in this class. They keep their defaults of 1
	 * and 80 unless something writes the same key, for example through putInt.
	 */
	public int getReadTextStyle() {
		return preferences.getInt("ReadTextStyle", 1);
	}

	public int getLineSpacing() {
		return preferences.getInt("LineSpacing", 80);
	}

	public int getModelOfTurnPage() {
		return preferences.getInt("ModelOfTurnPage", 2);
	}

	public void setModelOfTurnPage(int ii) {
		Editor ed = preferences.edit();
		ed.putInt("ModelOfTurnPage", ii);
		ed.commit();
	}

	public void setMoreAppTime(String time) {
		Editor ed = preferences.edit();
		ed.putString("MoreAppTime", time);
		ed.commit();
	}

	/**
	 * Defaults to true, so mistakes are collected automatically until this is turned off.
	 */
	public boolean isAutoCollectMistake() {
		return preferences.getBoolean("is_auto_collect_mistake", true);
	}

	public void setAutoCollectMistake(boolean b) {
		Editor ed = preferences.edit();
		ed.putBoolean("is_auto_collect_mistake", b);
		ed.commit();
	}

	/**
	 * Defaults to the text 0, which is not in the yyyy-MM-dd form that setLastShowTime writes, so
	 * callers comparing dates see 0 before the first write.
	 */
	public String getLastShowTime() {
		return preferences.getString("last_show_time", "0");
	}

	/**
	 * SimpleDateFormat uses the device's default locale and time zone and keeps only year, month
	 * and day, so two calls on the same day store the same text.
	 */
	public void setLastShowTime(Date d) {
		String p = "yyyy-MM-dd";
		SimpleDateFormat dateFormat = new SimpleDateFormat(p);
		String times = dateFormat.format(d);
		Editor ed = preferences.edit();
		ed.putString("last_show_time", times);
		ed.commit();
	}
	
	public String getExamEbookId() {
		return preferences.getString("exam_ebook_id", "");
	}
	public void setExamEbookId(String id) {
		Editor ed = preferences.edit();
		ed.putString("exam_ebook_id", id);
		ed.commit();
	}

	/**
	 * Generic int storage under any caller key. getIntValue returns 0 for a missing key, which
	 * cannot be told apart from a stored 0.
	 */
	public void putInt(String key, int i) {
		Editor editor = preferences.edit();
		editor.putInt(key, i);
		editor.commit();
	}

	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

	public int getScanCourseVideoCount() {
		return preferences.getInt("scan_course_video_count", 0);
	}

	public void setScanCourseVideoCount(int count) {
		Editor ed = preferences.edit();
		ed.putInt("scan_course_video_count", count);
		ed.commit();
	}

	/**
	 * Only ever stores true, under config_quest_point_is_buy with quest appended. A null quest
	 * gives the suffix null by string concatenation.
	 */
	public void setQuestPointBought(String quest) {
		Editor ed = preferences.edit();
		ed.putBoolean("config_quest_point_is_buy" + quest, true);
		ed.commit();
	}
	
	/**
	 * The key starts with today's date from DateUtils.formatDate, so this flag resets each new
	 * day. It reads false until markCloseDialogShown runs on the same date.
	 */
	public boolean isShowCloseDialog(){
		String curDate = DateUtils.formatDate(new Date());
		return preferences.getBoolean(curDate+"isShowCloseDialog", false);
	}
	
	/**
	 * Writes true under today's dated key. Keys from earlier days stay in the store, one for each
	 * day this has run.
	 */
	public void markCloseDialogShown(){
		String curDate = DateUtils.formatDate(new Date());
		Editor edit = preferences.edit();
		edit.putBoolean(curDate+"isShowCloseDialog", true);
		edit.commit();
	}
	
	public void setUserTextSize(int size) {
		Editor ed = preferences.edit();
		ed.putInt("user_text_size", size);
		ed.commit();
	}
	
	/**
	 * Returns 0 when unset, unlike getReadTextSize, which defaults to 18.
	 */
	public int getUserTextSize() {
		return preferences.getInt("user_text_size", 0);
	}
	
	public void setUsingDebug(boolean usingDebug){
		Editor ed = preferences.edit();
		ed.putBoolean(DEBUG_KEY, usingDebug);
		ed.commit();
	}
	
	public boolean isUsingDebug(){
		return preferences.getBoolean(DEBUG_KEY, false);
	}

	/**
	 * A static method can use preferences only because that field is static in BasePreferences, so
	 * this setting is shared by all instances.
	 */
	public static void setProxyPlay(boolean proxyPlay) {
		Editor ed = preferences.edit();
		ed.putBoolean("proxy_play", proxyPlay);
		ed.commit();
	}

	/**
	 * Defaults to true, so proxy play stays on until setProxyPlay(false) is called.
	 */
	public static boolean isProxyPlay() {
		return preferences.getBoolean("proxy_play", true);
	}
}
