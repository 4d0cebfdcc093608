/*
 * Stores a list of AppInfo entries in the moreapp table. Fields are written to columns by position
 * rather than by meaning: appName goes to appId, versionName to appName, iconUrl to
 * appNameRecommend and description to platForm. Likewise category goes to siteName, url to
 * downloadLink, remark to appUrl and versionCode to orderShow, while packageName keeps its own
 * column. getAllApps reads back with the same mapping, so an AppInfo comes back with the values it
 * was stored with. hasApp and updateApp both match the appId column against the app name.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class MoreAppDao {
	private SQLiteDatabase database;

	public MoreAppDao(Context context) {
		database = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * True if the table has any row at all; a null cursor or query error gives false.
	 */
	public boolean hasApps() {
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from moreapp", null);
			if (cursor == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	/**
	 * Matches on the appId column, which holds AppInfo's app name, so callers pass getAppName(). A
	 * null cursor or query error gives false.
	 */
	public boolean hasApp(String id) {
		String[] ids = { id };
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from moreapp where appId=?", ids);
			if (cursor == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	public void insertApp(AppInfo appinfo) {
		try {
			Object[] args = { appinfo.getAppName(), appinfo.getPackageName(), appinfo.getVersionName(),
					appinfo.getIconUrl(), appinfo.getDescription(), appinfo.getCategory(), appinfo.getUrl(),
					appinfo.getRemark(), appinfo.getVersionCode() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("insert into moreapp(appId,packageName,appName,appNameRecommend,platForm,siteName,downloadLink,appUrl,orderShow) values (?,?,?,?,?,?,?,?,?)",
					args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateApp(AppInfo appinfo) {
		try {
			// Ten arguments: the nine column values in insert order, then the app name again for
			// the where clause. appId is therefore rewritten to the same value it is matched on.
			Object[] args = { appinfo.getAppName(), appinfo.getPackageName(), appinfo.getVersionName(),
					appinfo.getIconUrl(), appinfo.getDescription(), appinfo.getCategory(), appinfo.getUrl(),
					appinfo.getRemark(), appinfo.getVersionCode(), appinfo.getAppName() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// Changes nothing, and raises no error, when no row has this appId.
			database.execSQL("update moreapp set appId=?,packageName=?,appName=?,appNameRecommend=?,"
					+ "platForm=?,siteName=?,downloadLink=?,appUrl=?,orderShow=? where appId=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteAllApps() {
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("delete from moreapp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows come back ordered by orderShow, the stored versionCode, highest first. An empty table
	 * or a query error returns null.
	 */
	public List<AppInfo> getAllApps() {
		List<AppInfo> result = null;
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from moreapp order by orderShow desc", null);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
			AppInfo app;
			result = new ArrayList<AppInfo>();
			do {
				app = new AppInfo();
				// Each setter reads the column its field was written to in insertApp. Changing the
				// mapping on one side without the other swaps fields between entries.
				app.setAppName(cursor.getString(cursor.getColumnIndex("appId")));
				app.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
				app.setVersionName(cursor.getString(cursor.getColumnIndex("appName")));
				app.setIconUrl(cursor.getString(cursor.getColumnIndex("appNameRecommend")));
				app.setDescription(cursor.getString(cursor.getColumnIndex("platForm")));
				app.setCategory(cursor.getString(cursor.getColumnIndex("siteName")));
				app.setUrl(cursor.getString(cursor.getColumnIndex("downloadLink")));
				app.setRemark(cursor.getString(cursor.getColumnIndex("appUrl")));
				app.setVersionCode(cursor.getInt(cursor.getColumnIndex("orderShow")));
				result.add(app);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
}
