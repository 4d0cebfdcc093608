/*
 * Abstract base for a video player that holds playback state flags and a surface for subclasses,
 * and drives periodic progress callbacks. The constructor starts a Timer whose task runs on the
 * timer's own thread every second. While playback is started, ready and not paused, the task posts
 * message 4096 to a main-looper Handler, which calls the listener's onProgressUpdate. stop() calls
 * the subclass release() and then cancels the timer, and this class never starts the timer again.
 */
package com.obdera.baseplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obdera.baseplayer.listener.PlayerListener;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BasePlayer implements PlaybackControl{
    private String tag = "BasePlayer";
    protected Activity activity;
    protected PlayerListener listener;

    protected SurfaceHolder surfaceHolder;
    protected SurfaceView surfaceView;

    protected Timer timer;
    protected TimerTask progressTask;
    protected boolean buffering = false;// 缓冲标志
    protected int type = 0;
    protected int pendingSeek = -1;
    protected float speed = 1;// 播放速度.默认为1
    protected String url = "";

    protected boolean started = false;// 开始播放标志
    protected boolean ready = false;// 视频加载好了的标志
    protected boolean paused = false;// 暂停播放标志
    protected boolean muted = false;// 静音标志
    protected boolean looping = false;// 是否循环播放标志
    protected boolean fullscreen = false;// 全屏标志
    protected boolean completed = false;// 播放完成标志
    protected boolean released = false;// 释放标志

    protected float brightness = -1f;

    /**
     * The progress timer is already running when construction ends, before any listener or surface
     * is set; early ticks are dropped by the flag check in the task and the listener null check in
     * the handler.
     */
    public BasePlayer(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
        startTimer();
    }

    public boolean getStarted() {
        return this.started;
    }

    public boolean getReady() {
        return this.ready;
    }

    public boolean getLooping() {
        return this.looping;
    }

    public boolean getMuted() {
        return this.muted;
    }

    public boolean getPaused() {
        return this.paused;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public SurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    public void setSurfaceView(SurfaceView view) {
        this.surfaceView = view;
    }

    public void setSurfaceHolder(SurfaceHolder surface) {
        this.surfaceHolder = surface;
    }

    /**
     * Bound to the main looper so onProgressUpdate runs on the UI thread even though the timer
     * fires on a background thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4096:
                    if (listener != null) {
                        listener.onProgressUpdate();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The progressTask guard keeps a second call from scheduling a second task; the first tick
     * comes after 1000 ms, then one every 1000 ms.
     */
    private void startTimer() {
        if (progressTask == null) {
            progressTask = new ProgressTask();// 进度条
            if (null == timer) {
                timer = new Timer();
            }
            timer.schedule(progressTask, 1000L,
                    1000L);
        }
    }

    /**
     * After the first call both timer fields are null, so a repeated stop() only repeats
     * release().
     */
    public void stop() {
        release();
        stopTimer();
    }

    /**
     * Cancels the task, purges it from the queue and ends the Timer thread, then nulls both fields
     * so repeated calls do nothing.
     */
    protected void stopTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    // 播放中每秒通知一次进度
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // These flags are read on the timer thread; a tick posts nothing when any of the three
            // conditions fails.
            if (started && ready && !paused) {
                handler.sendEmptyMessage(4096);
            }
        }
    }
}
