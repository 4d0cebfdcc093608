/*
 * Static, process-wide cache of reading-view sizes and Paint objects. Font size and line height
 * are read from AppPreferences once, cached, and scaled by scale; paints are built lazily on first
 * request. The body, title and subtitle paints get their color re-applied on every call from night
 * mode or the current theme, so theme switches need no reset. resetCache clears the cached sizes
 * and four paints, resetPaints clears only those four paints, and neither touches the hint,
 * divider, accent or highlight paints, which keep their first text size.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.adapter.ThemeAdapter;

public class ReaderStyle {
    /**
     * -1 means not yet read from preferences; the same holds for cachedLineHeight.
     */
    private static int cachedTextSize = -1;
    private static int cachedLineHeight = -1;
    private static int baseTopMargin = 30;
    private static int baseSideMargin = 20;
    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    /**
     * Multiplies every size getter, but paints and line height already built keep the scale they
     * were made with until they are reset.
     */
    public static float scale = 1.0f;
    static Paint textPaint;
    static Paint titlePaint;
    static Paint subtitlePaint;
    static Paint hintPaint;
    static Paint dividerPaint;
    static Paint accentPaint;
    static Paint highlightPaint;
    static Paint pageNumberPaint;
    static Typeface typeface;

    /**
     * The asset is loaded once and shared by the title, subtitle and page-number paints when the
     * text style preference is 1.
     */
    private static Typeface loadTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FZLanTingHeiS-R-GB.TTF");
        }
        return typeface;
    }

    public static void resetCache() {
        cachedTextSize = -1;
        cachedLineHeight = -1;
        subtitlePaint = null;
        titlePaint = null;
        pageNumberPaint = null;
        textPaint = null;
    }

    /**
     * The cached value is unscaled and scale is applied on each call, e.g. stored 40 with scale
     * 1.5 gives 60.
     */
    public static int getFontSize() {
        if (cachedTextSize == -1) {
            cachedTextSize = AppPreferences.getInstance().getReadTextSize();
        }
        return (int) (((float) cachedTextSize) * scale);
    }

    /**
     * Spacing is a percentage of the text size, e.g. spacing 150, size 40, scale 1.0 gives 60.
     * Unlike the font size, the scaled result is cached, so a later scale change needs resetCache.
     */
    public static int getLineHeight() {
        if (cachedLineHeight == -1) {
            cachedLineHeight = (int) ((((double) AppPreferences.getInstance().getLineSpacing()) / 100.0d) * ((double) AppPreferences.getInstance().getReadTextSize()) * ((double) scale));
        }
        return cachedLineHeight;
    }

    public static int getTopMargin() {
        return (int) (((float) baseTopMargin) * scale);
    }

    public static int getSideMargin() {
        return (int) (((float) baseSideMargin) * scale);
    }

    public static Paint getTextPaint(Context context) {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setDither(true);
            textPaint.setStrokeWidth(1.0f);
            // Body text is drawn at half the font size, e.g. 60 becomes 30, while the title uses
            // the full size plus 2 and the subtitle the full size.
            textPaint.setTextSize(getFontSize() / 2);
            textPaint.setFakeBoldText(false);
            textPaint.setAlpha(255);
            textPaint.setAntiAlias(true);
        }
        // Night mode uses "#969696"; otherwise the color comes from ThemeAdapter.textColors at the
        // current theme index.
        textPaint.setColor(Color.parseColor(AppPreferences.getInstance().isNightModel() ? "#969696" : ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()]));
        return textPaint;
    }

    public static Paint getTitlePaint(Context context) {
        if (titlePaint == null) {
            titlePaint = new Paint();
            // The typeface is chosen only when the paint is created, so a change of text style
            // shows after resetPaints or resetCache.
            if (AppPreferences.getInstance().getReadTextStyle() == 1) {
                titlePaint.setTypeface(loadTypeface(context));
            }
            titlePaint.setDither(true);
            titlePaint.setStrokeWidth(1.0f);
            titlePaint.setTextSize(getFontSize() + 2);
            titlePaint.setFakeBoldText(true);
            titlePaint.setAlpha(255);
            titlePaint.setAntiAlias(true);
        }
        titlePaint.setColor(Color.parseColor(AppPreferences.getInstance().isNightModel() ? "#969696" : ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()]));
        return titlePaint;
    }

    public static Paint getSubtitlePaint(Context context) {
        if (subtitlePaint == null) {
            subtitlePaint = new Paint();
            if (AppPreferences.getInstance().getReadTextStyle() == 1) {
                subtitlePaint.setTypeface(loadTypeface(context));
            }
            subtitlePaint.setDither(true);
            subtitlePaint.setStrokeWidth(1.0f);
            subtitlePaint.setTextSize(getFontSize());
            subtitlePaint.setAlpha(255);
            subtitlePaint.setAntiAlias(true);
        }
        subtitlePaint.setColor(Color.parseColor(AppPreferences.getInstance().isNightModel() ? "#969696" : ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()]));
        return subtitlePaint;
    }

    /**
     * Unlike resetCache, cached sizes stay, so rebuilt paints reuse the previous font size.
     */
    public static void resetPaints() {
        subtitlePaint = null;
        titlePaint = null;
        pageNumberPaint = null;
        textPaint = null;
    }

    public static Paint getHintPaint() {
        if (hintPaint == null) {
            hintPaint = new Paint();
            hintPaint.setDither(true);
            hintPaint.setStrokeWidth(1.0f);
            hintPaint.setTextSize(getFontSize());
            // setAlpha after setColor replaces the alpha part of the color, here with 128.
            hintPaint.setColor(10798190);
            hintPaint.setAlpha(128);
            hintPaint.setAntiAlias(true);
        }
        return hintPaint;
    }

    public static Paint getDividerPaint() {
        if (dividerPaint == null) {
            dividerPaint = new Paint();
            dividerPaint.setDither(true);
            dividerPaint.setStrokeWidth(1.0f);
            dividerPaint.setTextSize(getFontSize());
            dividerPaint.setColor(1014515);
            dividerPaint.setAlpha(128);
            dividerPaint.setAntiAlias(true);
        }
        return dividerPaint;
    }

    public static Paint getAccentPaint() {
        if (accentPaint == null) {
            accentPaint = new Paint();
            accentPaint.setAntiAlias(true);
            accentPaint.setDither(true);
            // Stroke width scales with the screen, e.g. scale 2 gives 3.0.
            accentPaint.setStrokeWidth(1.5f * scale);
            accentPaint.setTextSize(getFontSize());
            accentPaint.setColor(6933457);
            accentPaint.setAlpha(255);
        }
        return accentPaint;
    }

    public static Paint getHighlightPaint() {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setAntiAlias(true);
            highlightPaint.setDither(true);
            highlightPaint.setStrokeWidth(1.5f * scale);
            highlightPaint.setTextSize(getFontSize());
            highlightPaint.setColor(13717327);
            highlightPaint.setAlpha(90);
        }
        return highlightPaint;
    }

    /**
     * Sized from getPageNumberSize rather than the font size, and colored "#666666" in every mode
     * and theme.
     */
    public static Paint getPageNumberPaint(Context context) {
        if (pageNumberPaint == null) {
            pageNumberPaint = new Paint();
            if (AppPreferences.getInstance().getReadTextStyle() == 1) {
                pageNumberPaint.setTypeface(loadTypeface(context));
            }
            pageNumberPaint.setDither(true);
            pageNumberPaint.setStrokeWidth(1.0f);
            pageNumberPaint.setTextSize(getPageNumberSize());
            pageNumberPaint.setAlpha(255);
            pageNumberPaint.setAntiAlias(true);
        }
        if (!AppPreferences.getInstance().isNightModel()) {
            String themeColor = ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()];
        }
        pageNumberPaint.setColor(Color.parseColor("#666666"));
        return pageNumberPaint;
    }

    /**
     * E.g. scale 2 gives 30, and getSmallTextSize then gives 15.
     */
    public static int getPageNumberSize() {
        return (int) (15.0f * scale);
    }

    public static int getSmallTextSize() {
        return getPageNumberSize() / 2;
    }
}
