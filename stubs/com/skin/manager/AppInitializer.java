// Stand-in for the night-mode/skin loader that the app calls under several names (com.e.a.b_2,
// com.skin.manager.*, com.theme.loader.*, com.nightmode.core.*, com.lib.core.*, com.app.init.*,
// com.thirdparty.core.*; no registry serves it). One singleton holds the one state, the skin name
// ("night" or none), kept in the app's preferences so every reader sees what a writer set. Applying
// the night skin gives a tracked view (or an activity's window content) a dark background; the day
// skin puts the original background back.
package com.skin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class AppInitializer {

	public static final String NIGHT = "night";
	private static final int NIGHT_BACKGROUND = Color.rgb(0x1e, 0x1e, 0x22);
	private static final String PREFS = "skin_manager";
	private static final String KEY_SKIN = "skin_name";

	private static AppInitializer instance;

	private Context context;
	private String skinName;
	private final Map<Activity, Boolean> activities = new WeakHashMap<Activity, Boolean>();
	private final Map<View, Boolean> views = new WeakHashMap<View, Boolean>();
	/** Backgrounds the views had before the night skin darkened them. */
	private final Map<View, Drawable> dayBackgrounds = new WeakHashMap<View, Drawable>();

	public static synchronized AppInitializer getInstance() {
		if (instance == null) {
			instance = new AppInitializer();
		}
		return instance;
	}

	public void init(Context context) {
		attach(context);
	}

	public boolean isInitialized() {
		return context != null;
	}

	public String getSkinName() {
		return skinName;
	}

	public boolean isSkinLoaded() {
		return NIGHT.equals(skinName);
	}

	public void loadSkin(String name) {
		setSkin(name);
	}

	public void restoreDefaultSkin() {
		setSkin(null);
	}

	public void register(Activity activity) {
		attach(activity);
		activities.put(activity, Boolean.TRUE);
		applySkin(activity);
	}

	public void unregister(Activity activity) {
		activities.remove(activity);
	}

	public boolean isActive() {
		return !activities.isEmpty();
	}

	public void release(Activity activity) {
		unregister(activity);
	}

	public void applySkin(Activity activity) {
		if (activity != null && activity.getWindow() != null) {
			View content = activity.findViewById(android.R.id.content);
			applySkin(content != null ? content : activity.getWindow().getDecorView());
		}
	}

	public void applySkin(View view) {
		if (view == null) {
			return;
		}
		attach(view.getContext());
		views.put(view, Boolean.TRUE);
		paint(view);
	}

	public void removeView(View view) {
		if (view != null) {
			views.remove(view);
			dayBackgrounds.remove(view);
		}
	}

	private void attach(Context c) {
		if (context == null && c != null) {
			context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
			skinName = prefs().getString(KEY_SKIN, null);
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void setSkin(String name) {
		skinName = name;
		if (context != null) {
			prefs().edit().putString(KEY_SKIN, name).commit();
		}
		for (Activity activity : new ArrayList<Activity>(activities.keySet())) {
			applySkin(activity);
		}
		for (View view : new ArrayList<View>(views.keySet())) {
			paint(view);
		}
	}

	private void paint(View view) {
		if (isSkinLoaded()) {
			if (!dayBackgrounds.containsKey(view)) {
				dayBackgrounds.put(view, view.getBackground());
			}
			view.setBackgroundColor(NIGHT_BACKGROUND);
		} else if (dayBackgrounds.containsKey(view)) {
			view.setBackground(dayBackgrounds.remove(view));
		}
	}
}
