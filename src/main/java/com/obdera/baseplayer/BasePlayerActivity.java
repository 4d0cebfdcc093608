/*
 * Runs a full-screen player screen whose layout, views and playback come from a subclass through
 * abstract hooks. onCreate sets up the window, then calls setContentLayout, readIntentData,
 * findViews and initComponents in that order. It then attaches the click, seek bar and surface
 * listeners to whichever view fields those hooks filled. Touch handling keeps the start point,
 * start volume and start brightness of the current touch in fields, so each drag step is applied
 * relative to where the touch began. The locked flag gates both clicks and touches, and onResume
 * and onPause hand stream control to resumeStream and pauseStream.
 */
package com.obdera.baseplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Base of the player screens: builds the screen through the hooks, forwards the buttons (previous
 * and next also move the position by SEEK_STEP), the seek
 * bar and the surface to them, and turns touches into taps (show/hide controls), horizontal drags
 * (seek), and vertical drags on the left (brightness) or right half (volume). While locked, touches
 * only bring back the lock icon.
 */
public abstract class BasePlayerActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Order matters: gestureType stores an ordinal, and the touch end maps it back with values(),
     * so reordering these constants changes what a stored value means.
     */
    public enum TouchType {
        VolumeTouch, BrightTouch, SeekTouch, None
    }

    protected Activity context;
    protected Handler handler;
    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;
    protected SeekBar seekBar;
    protected TextView progressText;
    protected LinearLayout paperView;
    /**
     * Any of these may stay null; onCreate attaches the click listener only to those a hook has
     * set.
     */
    protected View speedButton, playButton, previousButton, nextButton, backButton, showToolView;
    protected ImageView lockImage;
    protected BasePlayer player;

    protected boolean controlsShown = false;
    protected boolean lockAvailable = false;
    /**
     * Ordinal of the TouchType chosen for the current drag, or -1 while none is chosen; once set
     * it stays fixed until the touch ends.
     */
    protected int gestureType = -1;
    /**
     * Cycles through 1 to 6 on each speed click, and is updated before onSpeedClick runs so the
     * hook reads the new level.
     */
    protected int speedLevel = 1;

    /** How far the previous and next buttons move the playback position, in ms. */
    protected static final int SEEK_STEP = 15000;

    /**
     * While true, onClick ignores every button and onTouchEvent consumes every touch, only showing
     * lockImage on release.
     */
    private boolean locked = false;
    /**
     * Where the current touch went down; every move is measured from here, not from the previous
     * move.
     */
    private float downX, downY;
    /**
     * True once a drag has been classified, so the release is not taken as a tap.
     */
    private boolean moved = false;
    /**
     * Volume and brightness at touch down; drags add to these start values rather than to the live
     * ones, so repeated move events don't compound.
     */
    private int startVolume;
    private float startBrightness;
    /**
     * Screen size before the latest configuration change, handed to onScreenSizeChanged as the old
     * size.
     */
    private int oldWidth, oldHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this comes before
        // setContentLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        // Created on the main thread, so it is bound to the main looper and runnables posted to it
        // run on the UI thread.
        handler = new Handler();
        // The layout must exist before findViews looks up views, and initComponents comes last so
        // it can use both the intent data and the views.
        setContentLayout();
        readIntentData();
        findViews();
        initComponents();
        // Listeners are attached only after the hooks have filled the view fields; a null field
        // means this screen has no such button.
        for (View v : new View[]{playButton, backButton, previousButton, nextButton, speedButton}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    onSeekProgress(bar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    onSeekStart(bar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    onSeekStop(bar);
                }
            });
        }
        // A hook must set surfaceHolder, or the surface callbacks below never fire.
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
        }
        oldWidth = getResources().getDisplayMetrics().widthPixels;
        oldHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onClick(View v) {
        if (locked) {
            return;
        }
        if (v == playButton) {
            onPlayClick();
        } else if (v == backButton) {
            onBackClick();
        } else if (v == previousButton) {
            // The seek bar moves first, so onPreviousClick and onNextClick see the new position.
            stepSeekBar(-SEEK_STEP);
            onPreviousClick();
        } else if (v == nextButton) {
            stepSeekBar(SEEK_STEP);
            onNextClick();
        } else if (v == speedButton) {
            // Example: 1 becomes 2, 5 becomes 6, and 6 wraps because 6 % 6 + 1 = 1.
            speedLevel = speedLevel % 6 + 1;
            onSpeedClick();
        }
    }

    /** Moves the seek bar by step ms (within its range) and applies it as a finished seek. */
    private void stepSeekBar(int step) {
        if (seekBar != null) {
            // Clamped to 0..max. Example: max 60000, progress 50000 and step 15000 give 60000, not
            // 65000. setProgress also reports the change to onSeekProgress with fromUser false.
            seekBar.setProgress(Math.max(0, Math.min(seekBar.getMax(), seekBar.getProgress() + step)));
            // Calling onSeekStop makes the subclass apply the new position as if the user had
            // released the bar.
            onSeekStop(seekBar);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            if (event.getAction() == MotionEvent.ACTION_UP && lockImage != null) {
                lockImage.setVisibility(View.VISIBLE);
            }
            return true;
        }
        // Decor view size, used to pick the screen half and to scale drags; the width and height
        // checks below skip the division while either is 0.
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A negative value means the window follows the system brightness, so 0.5 is used
                // as the start instead.
                startBrightness = getWindow().getAttributes().screenBrightness;
                if (startBrightness < 0) {
                    startBrightness = 0.5f;
                }
                onTouchPoint((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Inverted so that an upward drag gives a positive dy, which raises volume or
                // brightness.
                float dy = downY - event.getY();
                // The type is chosen once per touch, at the first move beyond 20 px on either
                // axis, and a tie goes to seek. Movement under that threshold still counts as a
                // tap on release.
                if (gestureType == -1 && (Math.abs(dx) > 20 || Math.abs(dy) > 20)) {
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        gestureType = TouchType.SeekTouch.ordinal();
                    } else {
                        gestureType = downX < width / 2 ? TouchType.BrightTouch.ordinal() : TouchType.VolumeTouch.ordinal();
                    }
                }
                if (gestureType != -1) {
                    moved = true;
                }
                if (gestureType == TouchType.SeekTouch.ordinal() && width > 0) {
                    // Horizontal travel is passed as a percentage of screen width. Example: width
                    // 1080 and dx 270 give 25; leftward drags give negative values.
                    onSeekGesture(dx * 100f / width);
                } else if (gestureType == TouchType.VolumeTouch.ordinal() && height > 0) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Example: max 15 and height 1920, so a 640 px upward drag adds 640 * 15 /
                    // 1920 = 5 steps to the start volume. The cast truncates toward zero and the
                    // sum is clamped to 0..max.
                    int volume = Math.max(0, Math.min(max, startVolume + (int) (dy * max / height)));
                    // Flag 0 changes the volume without showing the system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } else if (gestureType == TouchType.BrightTouch.ordinal() && height > 0) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // A drag over the full height spans the whole range. Example: start 0.5 and an
                    // upward drag of a quarter height give 0.75; results are kept within 0.01..1.
                    lp.screenBrightness = Math.max(0.01f, Math.min(1f, startBrightness + dy / height));
                    getWindow().setAttributes(lp);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never toggles the controls, and neither does a release that ended a
                // drag.
                if (!moved && event.getAction() == MotionEvent.ACTION_UP) {
                    toggleControls();
                }
                TouchType type = gestureType >= 0 ? TouchType.values()[gestureType] : TouchType.None;
                onTouchEnd(type);
                // Reset so the next touch chooses its own type.
                gestureType = -1;
                break;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size from before the change is passed, and then the fields take the new size for the
        // next change. This runs only for changes the activity handles itself.
        onScreenSizeChanged(oldWidth, oldHeight);
        oldWidth = getResources().getDisplayMetrics().widthPixels;
        oldHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeStream();
    }

    @Override
    protected void onPause() {
        // The stream is paused before the activity's own pause handling runs.
        pauseStream();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Called each time a surface is created, not only the first time, so the subclass gets
        // every new surface.
        setSurfaceHolder(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceDestroyed(holder);
    }

    protected abstract void setContentLayout();

    protected abstract void readIntentData();

    protected abstract void findViews();

    protected abstract void initComponents();

    protected abstract void setSurfaceHolder(SurfaceHolder holder);

    protected abstract void onSurfaceDestroyed(SurfaceHolder holder);

    protected abstract void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    protected abstract void onPlayClick();

    protected abstract void onBackClick();

    protected abstract void onPreviousClick();

    protected abstract void onNextClick();

    protected abstract void onSpeedClick();

    protected abstract void onSeekStart(SeekBar seekBar);

    protected abstract void onSeekStop(SeekBar seekBar);

    protected abstract void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser);

    protected abstract void onSeekGesture(float percent);

    protected abstract void onTouchEnd(TouchType type);

    protected abstract void onTouchPoint(int x, int y);

    protected abstract void onScreenSizeChanged(int oldW, int oldH);

    public abstract void tryHideControls();

    public abstract void toggleControls();

    protected abstract void playAndHideControls();

    protected abstract void pauseAndShowControls();

    protected abstract void resumeStream();

    protected abstract void pauseStream();

    public abstract void dismissLoading();
}
