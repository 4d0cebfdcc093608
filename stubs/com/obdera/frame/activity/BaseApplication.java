// Stands in for the maker's in-house framework (not shipped with the app): the base Application
// that loads the config, creates the storage folders and the request queue, and keeps the list of
// open screens.
package com.obdera.frame.activity;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obdera.frame.analysis.AnalysisThread;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.analysis.WatchDog;

import java.util.List;

/**
 * onCreate: instance and appContext, then initDomainConfig, then createSdCardDirectories (which
 * reads what the config loaded), then the request queue. Subclasses call initComponents.
 */
public class BaseApplication extends Application {

	public static BaseApplication instance;
	public static Context appContext;
	/** Product and domain of the loaded config; set by initDomainConfig. */
	public static String productFlag;
	public static String domain;

	private RequestQueue requestQueue;
	private final ActivityStack activityStack = new ActivityStack();
	private final SessionManager sessionManager = new SessionManager(this);
	private WatchDog watchDog;
	private AnalysisThread analysisThread;
	private SessionTimer sessionTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		initDomainConfig();
		createSdCardDirectories();
		requestQueue = Volley.newRequestQueue(appContext);
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	/** Loads the config the app runs with. */
	protected void initDomainConfig() {
	}

	/** Creates the app's folders on the storage card. */
	protected void createSdCardDirectories() {
	}

	/** Sets up the shared components: the image loader with its default cache folder. */
	protected void initComponents() {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
		}
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}

	public List<android.app.Activity> getActivityStack() {
		return activityStack;
	}

	public ActivityStack getActivityManager() {
		return activityStack;
	}

	public synchronized WatchDog getWatchDog() {
		if (watchDog == null) {
			watchDog = new WatchDog();
		}
		return watchDog;
	}

	public synchronized AnalysisThread getAnalysisThread() {
		if (analysisThread == null) {
			analysisThread = new AnalysisThread();
		}
		return analysisThread;
	}

	public synchronized SessionTimer getSessionTimer() {
		if (sessionTimer == null) {
			sessionTimer = new SessionTimer();
		}
		return sessionTimer;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/** Finishes every open screen. */
	public void exit() {
		activityStack.finishAll();
	}
}
