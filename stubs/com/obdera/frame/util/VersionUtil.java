// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obdera.frame.activity.BaseApplication;

import java.util.UUID;
import java.util.regex.Pattern;

/** The app's version, product key, OS level and device id. */
public class VersionUtil {

	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/** versionName from the package manager ("" when unknown). */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The product key: the product flag the application sets in initDomainConfig, else the package name. */
	public static String getAppKey(Context context) {
		String flag = BaseApplication.productFlag;
		return StringUtil.isNotEmpty(flag) ? flag : context.getPackageName();
	}

	/** The OS API level. */
	public static String getLevel(Context context) {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/** The device id: ANDROID_ID, or a random id kept in this app's preferences when there is none. */
	public static String getMid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtil.isNotEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("frame_device", Context.MODE_PRIVATE);
		id = sp.getString("mid", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("mid", id).commit();
		}
		return id;
	}

	/** A mainland mobile number: 11 digits starting with 13-19. */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}
}
