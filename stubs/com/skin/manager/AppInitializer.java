// Stand-in for the night-mode/skin loader that the app calls under several names (com.e.a.b_2,
// com.skin.manager.*, com.theme.loader.*, com.nightmode.core.*, com.lib.core.*, com.app.init.*,
// com.thirdparty.core.*; no registry serves it). One singleton holds the one state, the skin name
// ("night" or none), kept in the app's preferences so every reader sees what a writer set. Applying
// the night skin gives a tracked view (or an activity's window content) a dark background, and so
// the views inside it with a plain colour background; dark text on them turns light. The day skin
// puts the original backgrounds and text colours back.
package com.skin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class AppInitializer {

	public static final String NIGHT = "night";
	private static final int NIGHT_BACKGROUND = Color.rgb(0x1e, 0x1e, 0x22);
	private static final int NIGHT_TEXT = Color.rgb(0xcc, 0xcc, 0xcc);
	private static final String PREFS = "skin_manager";
	private static final String KEY_SKIN = "skin_name";

	private static AppInitializer instance;

	private Context context;
	private String skinName;
	private final Map<Activity, Boolean> activities = new WeakHashMap<Activity, Boolean>();
	private final Map<View, Boolean> views = new WeakHashMap<View, Boolean>();
	/** Backgrounds the views had before the night skin darkened them. */
	private final Map<View, Drawable> dayBackgrounds = new WeakHashMap<View, Drawable>();
	/** Text colours the text views had before the night skin lightened them. */
	private final Map<TextView, ColorStateList> dayTextColors = new WeakHashMap<TextView, ColorStateList>();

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

	public void applySkin(final View view) {
		if (view == null) {
			return;
		}
		attach(view.getContext());
		if (views.put(view, Boolean.TRUE) == null) {
			// rows and pages added to the view later are painted as they are laid out
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (views.containsKey(view)) {
						paint(view);
					}
				}
			});
		}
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
		paint(view, true);
	}

	/**
	 * A handed view is darkened whatever its background; inside it, views with a plain colour
	 * background. What the app set itself meanwhile is darkened again at night and kept by day.
	 */
	private void paint(View view, boolean handed) {
		Drawable background = view.getBackground();
		boolean ours = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == NIGHT_BACKGROUND;
		TextView text = view instanceof TextView ? (TextView) view : null;
		if (isSkinLoaded()) {
			if (!ours && (handed || background instanceof ColorDrawable)) {
				dayBackgrounds.put(view, background);
				view.setBackground(new ColorDrawable(NIGHT_BACKGROUND));
				ours = true;
			}
			// dark text on what is now dark turns light
			if (text != null && (background == null || ours) && isDark(text.getCurrentTextColor())) {
				dayTextColors.put(text, text.getTextColors());
				text.setTextColor(NIGHT_TEXT);
			}
		} else {
			if (ours && dayBackgrounds.containsKey(view)) {
				view.setBackground(dayBackgrounds.get(view));
			}
			dayBackgrounds.remove(view);
			ColorStateList dayColors = dayTextColors.remove(view);
			if (dayColors != null && text.getCurrentTextColor() == NIGHT_TEXT) {
				text.setTextColor(dayColors);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				paint(((ViewGroup) view).getChildAt(i), false);
			}
		}
	}

	/** Dark grey to black (a coloured text keeps its colour). */
	private static boolean isDark(int color) {
		return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) < 0x80;
	}
}
