/*
 * Sets up the whole app at startup. It starts the skin manager, records the app code, the
 * debug-log switch and the version name, and initializes components, speech recognition,
 * uncaught-exception reporting and the preference store. It also overrides two hooks of the base
 * class. initDomainConfig chooses which domain properties file ConfigManager loads, then loads the
 * URL properties. createSdCardDirectories reads directory names from ConfigManager's properties,
 * so it needs that configuration loaded first. It then creates each directory under the external
 * storage root.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.config.UrlConfig;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.media.PreferenceStore;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppUtils;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtil;
import com.iflytek.cloud.SpeechUtility;
import com.skin.manager.AppInitializer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Properties;

public class ModelApplication extends BaseApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.getInstance().init(this);
		// 初始化appcode、日志开关和版本号
		initVersion();
		initComponents();
		// 讯飞语音识别组件初始化
		SpeechUtility.createUtility(
		        ModelApplication.this,
		        "appid=YOUR_IFLYTEK_APP_ID");
		// 捕捉程序出错报告错误日志
		MobclickAgent.setCatchUncaughtExceptions(true);
		// appContext is the static context field inherited from BaseApplication; the preference
		// store is initialized from it last, after everything above.
		PreferenceStore.init(appContext);
	}

	/**
	 * 创建SD卡目录
	 */
	@Override
	protected void createSdCardDirectories() {
		// 判断是否存在SD卡，如果存在就创建配置中的目录
		if (StorageUtils.isSdCardAvailable()) {
			// Each configured value is appended to this absolute root as a relative path. If a key
			// is absent, getProperty returns null and string concatenation turns it into a
			// directory named "null".
			String sdPath = Environment.getExternalStorageDirectory()
			        .getAbsolutePath();
			// 读取配置文件
			Properties ccProp = ConfigManager.getInstance().getProperties();
			// 创建dbpath
			createSdCardDirectory(sdPath, ccProp.getProperty("dbpath"));
			// 创建downloadpath
			createSdCardDirectory(sdPath, ccProp.getProperty("downloadpath"));
			// 创建imagepath
			createSdCardDirectory(sdPath, ccProp.getProperty("imagepath"));
			// 创建bookpath
			createSdCardDirectory(sdPath, ccProp.getProperty("bookpath"));
			// 创建trypath
			createSdCardDirectory(sdPath, ccProp.getProperty("trypath"));
			// 创建hidepath
			createSdCardDirectory(sdPath, ccProp.getProperty("hidepath"));

		} else {
			Logger.info("BaseApplication", "没有SD卡!");
		}
	}

	/**
	 * 创建SD卡文件夹
	 * 
	 * @param parentName
	 *            父目录路径
	 * @param childName
	 *            子目录名称
	 */
	private void createSdCardDirectory(String parentName, String childName) {
		// 在SD卡中创建一个目录
		if (FileUtil.createDir(parentName + File.separator + childName)) {
			// The log is written only when createDir reports success; a failed or skipped creation
			// passes silently.
			Logger.info("BaseApplication", "成功创建SD卡目录" + childName);
		}
	}

	/** 设置科目标识、业务域标识 */
	@Override
	protected void initDomainConfig() {
		// 按科目标识加载对应域名的配置文件
		if (StringUtil.isEmpty("zkbook1") || "zkbook1".equals("kjbook1")) {
			// Each condition compares two string literals, so the outcome is fixed.
			// isEmpty("zkbook1") is false and the first three equals checks are false, so only the
			// last branch runs. It sets productFlag to "zkbook1" and loads the fifth properties
			// file.
			productFlag = "kjbook1";
			ConfigManager.getInstance().loadConfig(appContext,
			        "@portal-a.example.properties");
			domain = "@portal-a.example";
		} else if ("zkbook1".equals("yxbook1")) {
			productFlag = "yxbook1";
			ConfigManager.getInstance().loadConfig(appContext,
			        "@portal-b.example.properties");
			domain = "@portal-b.example";
		} else if ("zkbook1".equals("jzbook1")) {
			productFlag = "jzbook1";
			ConfigManager.getInstance().loadConfig(appContext,
			        "@portal-c.example.properties");
			domain = "@portal-c.example";
		} else if ("zkbook1".equals("flbook1")) {
			productFlag = "flbook1";
			ConfigManager.getInstance().loadConfig(appContext,
			        "@portal-d.example.properties");
			domain = "@portal-d.example";
		} else if ("zkbook1".equals("zkbook1")) {
			productFlag = "zkbook1";
			ConfigManager.getInstance().loadConfig(appContext,
			        "@portal-e.example.properties");
			domain = "@portal-e.example";
		}
		// 配置相关url
		UrlConfig.getInstance().loadConfig(appContext, "url.properties");
	}

	/**
	 * 初始化appcode、日志开关和当前版本号
	 */
	private void initVersion() {
		AppConstants.appCode = AppUtils.getAppCode(appContext);
		// The debug flag comes from the stored preference and is set here, before the later
		// startup steps log anything.
		Logger.isDebug = AppPreferences.getInstance().isUsingDebug();
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			PackageInfo info = getPackageManager().getPackageInfo(
			        getPackageName(), 0);
			PageExtra.setVersionName(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the lookup fails, "-1" is stored, so PageExtra always ends up holding a version
			// string.
			PageExtra.setVersionName("-1");
		}
	}

	/**
	 * Lets code that holds no Context reach the application context through a static call.
	 */
	public static Context getAppContext() {
		return appContext;
	}

}
