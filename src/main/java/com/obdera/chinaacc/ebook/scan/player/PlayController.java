/*
 * Runs the full-screen video player screen. It builds a VideoPlayer for the MediaItem taken from
 * the launching Intent and hands it to the base activity through the inherited player field. A
 * PlayerListener reacts to player callbacks: it refreshes progress, restores the saved position,
 * shows the buffering view and handles numeric event codes. A Handler keyed on message 131072
 * hides the control panels ten seconds after they appear, and the lock toggle, key presses and
 * swipe-to-seek gestures feed into the same show/hide logic. Positions are stored in
 * AppPreferences under the media URL, written on pause, exit and surface loss and read back in
 * onPrepared, while a Timer and a battery receiver keep the status bar current until onDestroy
 * stops them.
 */
package com.obdera.chinaacc.ebook.scan.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.baseplayer.BasePlayerActivity;
import com.obdera.baseplayer.listener.PlayerListener;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.CustomToast;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.scan.player.utils.Buffer;
import com.obdera.chinaacc.ebook.scan.player.utils.PanelSlideAnimator;
import com.obdera.chinaacc.ebook.scan.player.popup.ExitPopup;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;
import com.obdera.frame.util.ViewUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类描述:播放器主界面
 */
public class PlayController extends BasePlayerActivity {
    private RelativeLayout titleLayout;
    private LinearLayout controlLayout, toolsLayout;
    private TextView titleText;
    private PlayerListener playerListener;
    private VideoPlayer videoPlayer;
    private PanelSlideAnimator panelAnimator;
    private MediaItem mediaItem;
    private ExitPopup exitPopup;

    /**
     * Log tag passed to every Logger call in this class.
     */
    private String tag = "PlayController";
    private int currentMode = 0;
    protected boolean autoPlay = true;
    /**
     * Playback position in ms at the start of the current seek gesture; -1 means not yet captured.
     * seekByGesture fills it on its first call and resetTouchState clears it, so each gesture
     * measures its offset from one fixed base.
     */
    private int seekBasePosition = -1;
    /**
     * Target position in ms computed by seekByGesture; onTouchEnd applies it only when it is
     * greater than 0 and then zeroes it.
     */
    private int seekPosition;
    private TextView fastText;
    private TextView timeText, batteryText;
    private ImageView batteryImage;
    private BatteryReceiver batteryReceiver;
    private LinearLayout videoLayout;
    private Buffer bufferView;

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.player_layout);
    }

    /**
     * Dereferences mediaItem and the views directly, so it relies on readIntentData and findViews
     * having already set them.
     */
    @Override
    protected void initComponents() {

        setClickListeners();

        startClock();

        registerBatteryReceiver();

        // Must run before the listener below can post buffering messages, because
        // onBufferingProgress sends them through this handler.
        initHandler();

        titleText.setText(mediaItem.getTitle());

        initViews();

        playerListener = new PlayerListener() {

            @Override
            public boolean onProgressUpdate() {
                // Progress redraws go through refreshProgressText, which does nothing until the
                // player reports ready.
                refreshProgressText();
                return false;
            }

            @Override
            public void onSeekComplete() {
                // Resumes after a seek through togglePlayPause, so when getLooping is true the
                // connectivity checks there also apply after seeking.
                PlayController.this.togglePlayPause();
            }

            @Override
            public void onPrepared() {
                // Maps the inherited speedLevel to a button label and a zoom factor; level 3, for
                // example, labels the button 1.5X and calls onZoom(1.5f).
                Button button = (Button) speedButton;
                switch (speedLevel) {
                    case 1:
                        button.setText("1.0X");
                        videoPlayer.onZoom(1.0f);
                        break;
                    case 2:
                        button.setText("1.2X");
                        videoPlayer.onZoom(1.2f);
                        break;
                    case 3:
                        button.setText("1.5X");
                        videoPlayer.onZoom(1.5f);
                        break;
                    case 4:
                        button.setText("1.8X");
                        videoPlayer.onZoom(1.8f);
                        break;
                    case 5:
                        button.setText("1.3X");
                        break;
                    case 6:
                        button.setText("2.0X");
                        videoPlayer.onZoom(2.0f);
                        break;
                }

                dismissLoading();
                // 这里查询了下是否有播放记录，有的话就跳到上次播放的位置
                int startPos = AppPreferences.getInstance().getIntValue(mediaItem.getUrl());
                // The key is the media URL, the same key savePlaybackPosition writes, so a video
                // reopened after saving 95000 resumes at 95000 ms.
                videoPlayer.seekAndResume(startPos);
                playButton.setBackgroundResource(R.drawable.pause_button);
                videoPlayer.getSurfaceView().invalidate();

            }

            @Override
            public boolean onEvent(int what) {
                // Codes -1, 4097, 4098 and 4099 end the loading dialog; -2 and -3 only save the
                // position while playback has started; -5 and -6 show a toast and retry through
                // checkNetworkAndPlay; any unlisted code saves the position. The method returns
                // false in every case.
                if (what == -1) {
                    ToastUtil.showText(context, "播放地址为空");
                    dismissLoading();
                } else if (what == -2) {
                    // -2 and -3 are also raised from within this class, by onSurfaceDestroyed and
                    // setSurfaceHolder.
                    if (videoPlayer != null && videoPlayer.getStarted()) {
                        savePlaybackPosition();
                    }
                } else if (what == -3) {
                    if (videoPlayer != null && videoPlayer.getStarted()) {
                        savePlaybackPosition();
                    }
                } else if (what == -4) {
                    ToastUtil.showTextRes(context, R.string.player_error_file);
                } else if (what == -5) {
                    ToastUtil.showTextRes(context, R.string.player_sdcard_notexists);
                    checkNetworkAndPlay();
                } else if (what == -6) {
                    ToastUtil.showTextRes(context, R.string.player_file_notexists);
                    checkNetworkAndPlay();
                } else if (what == 4098) {
                    dismissLoading();
                } else if (what == 4097) {// “网络未使用。是否使用网络播放？”
                    ToastUtil.showTextRes(getApplicationContext(),
                            R.string.global_no_internet);
                    dismissLoading();
                } else if (what == 4099) {
                    ToastUtil.showTextRes(getApplicationContext(),
                            R.string.player_error_connection);
                    dismissLoading();
                } else {
                    savePlaybackPosition();
                }
                return false;
            }

            @Override
            public void onCompletion() {// 关闭事件
                // Saves before release because savePlaybackPosition reads the current position
                // from the player.
                savePlaybackPosition();
                if (videoPlayer != null) {
                    videoPlayer.release();
                }
                finish();
            }


            @Override
            public void onBufferingProgress(int state) {
                // State 0 posts 998, which shows and animates the buffer view; any other state
                // posts 997, which hides it.
                if (state == 0) {
                    handler.sendEmptyMessage(998);
                } else {
                    handler.sendEmptyMessage(997);
                }

            }

        };
        panelAnimator = new PanelSlideAnimator();
        // The animator slides the title, tools and control bars together on showPanels and
        // hidePanels.
        panelAnimator.setViews(titleLayout, toolsLayout, controlLayout);
        if (android.os.Build.VERSION.SDK_INT < 11) {
            // Surfaces on API levels below 11 need the push-buffers type for video output.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        videoPlayer = new VideoPlayer(context, 0, mediaItem);
        speedButton.setVisibility(View.GONE);
        // Assigning the inherited player field lets the base activity drive this same instance.
        player = videoPlayer;
        videoPlayer.setListener(playerListener);

    }

    protected void initHandler() {
        // All delayed UI work uses this handler. 131072 is the auto-hide timer armed by
        // toggleControls, tryHideControls, hideControls and onPlayClick. 999 hides the lock icon
        // three seconds after locking.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 131072:
                        tryHideControls();
                        // Auto-hide also hides the lock icon, so the icon does not stay visible
                        // after the panels slide away.
                        if (lockImage.getVisibility() == View.VISIBLE) {
                            lockImage.setVisibility(View.GONE);
                        }
                        break;
                    case 998:
                        bufferView.setVisibility(View.VISIBLE);
                        bufferView.startLoading();
                        break;
                    case 997:
                        bufferView.setVisibility(View.GONE);
                        break;
                    case 999:
                        lockImage.setVisibility(View.GONE);
                        break;
                    case 131076:
                        if (lockImage != null) {
                            lockImage.setVisibility(View.GONE);
                        }
                        break;
                }
                // The switch has no returns, so every message reaches the superclass handler as
                // well.
                super.handleMessage(msg);
            }

        };
    }

    @Override
    protected void findViews() {
        surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        paperView = (LinearLayout) this.findViewById(R.id.paperView);
        seekBar = (SeekBar) this.findViewById(R.id.trackSeekbar);
        progressText = (TextView) this.findViewById(R.id.progressTextView);
        titleLayout = (RelativeLayout) this.findViewById(R.id.title_layout);
        controlLayout = (LinearLayout) this.findViewById(R.id.controlLayout);
        toolsLayout = (LinearLayout) this.findViewById(R.id.tools_layout);
        fastText = (TextView) this.findViewById(R.id.fast_textview);
        bufferView = (Buffer) this.findViewById(R.id.loadingView2);

        speedButton = this.findViewById(R.id.speed_btn); // 倍速按钮
        playButton = this.findViewById(R.id.playButton);// 暂停，播放按钮
        previousButton = this.findViewById(R.id.previousButton);// 前退按钮
        nextButton = this.findViewById(R.id.nextButton);// 前进按钮

        backButton = this.findViewById(R.id.backButton);
        // Grows the back button's hit area by 80 on each side.
        ViewUtil.expandTouchArea(backButton, 80, 80, 80, 80);//扩大点击区域


        showToolView = this.findViewById(R.id.player_show_tool);// 中间的浮层，显示工具层标识
        titleText = (TextView) this.findViewById(R.id.titleTextView);// 视频标题
        timeText = (TextView) this.findViewById(R.id.sysTimeText);// 系统时间
        batteryText = (TextView) this.findViewById(R.id.sysBatteryText);// 电量百分比
        batteryImage = (ImageView) this.findViewById(R.id.sysBatteryImageView);// 电池图标
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        lockImage = (ImageView) this.findViewById(R.id.imageLock);//锁屏
    }

    protected void setClickListeners() {
        showToolView.setOnClickListener(showToolClickListener);
        lockImage.setOnClickListener(lockClickListener);
    }

    /**
     * Acts only after playback has started, and toggles the lock flag in both branches. When the
     * player is ready, locking goes through tryHideControls, which defers hiding while paused.
     * Otherwise hideControls hides the panels at once.
     */
    private View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoPlayer.getStarted()) {
                if (videoPlayer.getReady()) {
                    if (isLocked()) {
                        CustomToast.makeText(context, "已解锁", Toast.LENGTH_SHORT).show();
                        lockImage.setImageResource(R.drawable.player_lock_selector);
                        setLocked(false);
                        toggleControls();
                    } else {
                        CustomToast.makeText(context, "已锁屏", Toast.LENGTH_SHORT).show();
                        lockImage.setImageResource(R.drawable.player_unlock_selector);
                        setLocked(true);
                        tryHideControls();
                        // Lets the lock icon stay briefly so the user can see the new state;
                        // handler message 999 then hides it.
                        handler.sendEmptyMessageDelayed(999, 3000);
                    }
                } else {
                    if (isLocked()) {
                        CustomToast.makeText(context, "已解锁", Toast.LENGTH_SHORT).show();
                        lockImage.setImageResource(R.drawable.player_lock_selector);
                        setLocked(false);
                        toggleControls();
                    } else {
                        CustomToast.makeText(context, "已锁屏", Toast.LENGTH_SHORT).show();
                        lockImage.setImageResource(R.drawable.player_unlock_selector);
                        setLocked(true);
                        hideControls();
                        handler.sendEmptyMessageDelayed(999, 3000);
                    }
                }
            }
        }
    };
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };
    /**
     * Tapping the central overlay brings the controls back after they have been hidden.
     */
    private View.OnClickListener showToolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleControls();
        }
    };
    /**
     * Dismisses the popup first, then handles the choice: exit saves and finishes. Cancel resumes,
     * since the popup is only shown after pausePlayback.
     */
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissExitDialog();

            switch (view.getId()) {
                case R.id.bt_exit:
                    exitPlayer();
                    break;
                case R.id.bt_cancel:
                    togglePlayPause();
                    break;
            }
        }
    };

    // 保存播放位置
    private void savePlaybackPosition() {
        try {
            // A muted player stores position 0 for the URL. An unmuted one stores its current
            // position, but a value of 0 or less returns early, so a read taken before playback
            // moved cannot overwrite a saved position.
            if (videoPlayer.getStarted() || videoPlayer.getMuted()) {
                int startPos = 0;
                if (!videoPlayer.getMuted()) {
                    startPos = videoPlayer.getCurrentPosition();
                    if (startPos <= 0) {
                        return;
                    }
                }
                AppPreferences.getInstance().putInt(mediaItem.getUrl(), startPos);
            }
        } catch (Exception e) {
            Logger.debug(tag, e.getMessage().toString());
        }
    }

    private void initViews() {
        // With lockAvailable set, both hide paths hide the lock icon and overlay together instead
        // of leaving the overlay visible.
        lockAvailable = true;
        progressText.setTextColor(getResources().getColor(R.color.blue));
        showToolView.setVisibility(View.GONE);//控制栏的浮层
        // The video layout and the tool overlay start hidden, while the lock icon starts visible.
        videoLayout.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
    }

    // 仅在播放中隐藏控制栏，否则延时再试
    @Override
    public void tryHideControls() {
        // Hides only while the player is ready and not paused. Otherwise it replaces any pending
        // 131072 message with a new one ten seconds out, so the controls stay up during pause and
        // loading and are retried later.
        if (controlsShown) {
            if (videoPlayer.getReady() && !videoPlayer.getPaused()) {
                if (lockAvailable) {
                    showToolView.setVisibility(View.GONE);
                    lockImage.setVisibility(View.GONE);
                } else {
                    showToolView.setVisibility(View.VISIBLE);
                }
                controlsShown = false;
                panelAnimator.hidePanels();
            } else {
                this.handler.removeMessages(131072);
                this.handler.sendEmptyMessageDelayed(131072,
                        10000);
            }
        }
    }

    // 显示或隐藏控制栏
    @Override
    public void toggleControls() {
        // Showing arms a fresh ten-second auto-hide, removing any earlier message first so only
        // one timer is pending. Hiding cancels that timer and defers to tryHideControls, which may
        // keep the controls up if playback is paused.
        if (!controlsShown) {
            controlsShown = true;
            showToolView.setVisibility(View.GONE);
            panelAnimator.showPanels();
            if (lockAvailable) {
                lockImage.setVisibility(View.VISIBLE);
            }
            this.handler.removeMessages(131072);
            this.handler.sendEmptyMessageDelayed(131072,
                    10000);
        } else {
            this.handler.removeMessages(131072);
            tryHideControls();
        }
    }

    /**
     * Unlike tryHideControls, this hides the panels regardless of player state; it only re-arms
     * the 131072 timer when the player is not ready or is paused.
     */
    private void hideControls() {
        if (controlsShown) {
            if (!videoPlayer.getReady() || videoPlayer.getPaused()) {
                this.handler.removeMessages(131072);
                this.handler.sendEmptyMessageDelayed(131072,
                        10000);
            }
            if (lockAvailable) {
                showToolView.setVisibility(View.GONE);
                lockImage.setVisibility(View.GONE);
            } else {
                showToolView.setVisibility(View.VISIBLE);
            }
            controlsShown = false;
            panelAnimator.hidePanels();
        }
    }

    // 退出
    private void exitPlayer() {
        try {
            // Saves before finish so the position is stored while the player is still available.
            savePlaybackPosition();
            finish();
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    // 进度条
    private void updateProgressBar(int progress) {
        int duration = videoPlayer.getDuration();
        // A duration of 0 falls back to 180000 ms (three minutes), so the bar has a usable range
        // before the real duration is known.
        if (duration == 0) {
            duration = 3 * 60 * 1000;
        }
        seekBar.setMax(duration);
        // Values outside 0 up to max minus 1 are ignored, so a progress equal to the duration
        // leaves the bar unchanged.
        if (progress >= 0 && progress < seekBar.getMax()) {
            seekBar.setProgress(progress);
        }
    }

    // 开始暂停切换
    private void togglePlayPause() {
        // When getLooping is true, playback resumes only if the device is connected and
        // NetworkUtil allows the current network; otherwise a toast explains and the button icon
        // is left unchanged. When false, it resumes directly.
        if (videoPlayer.getLooping()) {
            if (NetworkUtil.isConnected(context)) {
                boolean jugenet = NetworkUtil.isNetworkAllowed(context);
                if (jugenet) {
                    videoPlayer.startTimer();
                    playButton.setBackgroundResource(R.drawable.pause_button);
                } else {
                    ToastUtil.showTextRes(context, R.string.global_please_use_wifi);
                }
            } else {
                ToastUtil.showTextRes(context, R.string.global_no_internet);
            }
        } else {
            videoPlayer.startTimer();
            playButton.setBackgroundResource(R.drawable.pause_button);
        }
    }

    // 暂停播放
    private void pausePlayback() {
        videoPlayer.pausePlayback();
        playButton.setBackgroundResource(R.drawable.play_button);
    }

    /**
     * Converts a gesture amount into an absolute target. Example: duration 600000 ms, base 60000
     * ms and onSeekGesture(25) give percent 5, offset 5/25 × 600000 = 120000, target 180000 ms.
     * The target is clamped to between 0 and the duration, then shown on the seek bar, the
     * progress text and the fast-seek label.
     */
    private void seekByGesture(float percent) {

        if (seekBasePosition == -1) {
            // if not initialized then get current player position
            seekBasePosition = videoPlayer.getCurrentPosition();
            if (seekBasePosition < 0) {
                seekBasePosition = 0;
            }
        }
        // 处理OOM
        try {
            videoPlayer.getDuration();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        int temp = (int) ((percent / 25f) * (videoPlayer.getDuration())) + seekBasePosition;

        seekPosition = temp;
        if (seekPosition > videoPlayer.getDuration()) {
            seekPosition = videoPlayer.getDuration();
        } else if (seekPosition < 0) {
            seekPosition = 0;
        }

        updateProgressBar(seekPosition);

        String timeLen = TimeUtil.formatTime(seekPosition / 1000)
                + "/" + TimeUtil.formatTime(videoPlayer.getDuration() / 1000);

        progressText.setText(timeLen);
        progressText.invalidate();
        // The fast label shows the target time in color before the total, using Html.fromHtml for
        // the inline font tag.
        fastText.setText(Html.fromHtml("<font color='#0E85C5'>"
                + TimeUtil.formatTime(seekPosition / 1000) + "</font>" + "/"
                + TimeUtil.formatTime(videoPlayer.getDuration() / 1000)));
        fastText.invalidate();
    }

    private void applySeek() {
        // Applies the target kept by seekByGesture; called from onTouchEnd only.
        videoPlayer.seekTo(seekPosition);
    }

    private void resetTouchState() {
        // Clears the inherited gesture type and the base position, so the next gesture captures a
        // fresh base.
        gestureType = -1;
        seekBasePosition = -1;
    }

    private void refreshProgressText() {
        // Skipped until the player is ready, so early progress callbacks leave the bar and text as
        // they are.
        if (videoPlayer.getReady()) {
            /** 设置播放时间显示 */
            updateProgressBar(videoPlayer.getCurrentPosition());
            String timeLen = TimeUtil.formatTime(videoPlayer.getCurrentPosition() / 1000);
            String totalLen = TimeUtil.formatTime(videoPlayer.getDuration() / 1000);
            progressText.setText(timeLen + "/" + totalLen);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean action = false;
        Logger.debug(tag, "onKeyDown");
        // Menu toggles the controls unless locked. When unlocked, action stays false, so the key
        // also reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {//菜单被按下
            if (isLocked()) {
                CustomToast.makeText(context, "已锁屏", Toast.LENGTH_SHORT).show();
                return action;
            } else {
                toggleControls();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)// 后退
                && (event.getRepeatCount() == 0))
        {
            // A lock blocks back only while the player is not muted.
            if (isLocked() && !videoPlayer.getMuted()) {
                CustomToast.makeText(context, "已锁屏", Toast.LENGTH_SHORT).show();
                return action;
            } else {
                if (videoPlayer.getStarted()) {
                    pausePlayback();
                    // A second back press while the exit popup is showing exits at once; the first
                    // only pauses and opens the popup. Back before playback has started exits
                    // directly.
                    if (exitPopup != null && exitPopup.isShowing()) {
                        exitPlayer();
                    } else {
                        showExitDialog();
                    }
                } else {
                    exitPlayer();
                }
                // Returning true consumes back, so the superclass does not also finish the
                // activity.
                return true;
            }

        }
        if (!action) {
            action = super.onKeyDown(keyCode, event);
        }
        return action;
    }

    /**
     * 显示退出对话框
     */
    public void showExitDialog() {
        Logger.debug("", "打开关闭对话");
        // Created lazily and nulled again in dismissExitDialog, so each dismissal leads to a new
        // popup on the next call.
        if (exitPopup == null) {
            exitPopup = new ExitPopup(context, exitClickListener);
        }

        if (!exitPopup.isShowing()) {
            View view = (View) findViewById(R.id.fl_player_layout);
            exitPopup.setAnimationStyle(R.style.popwindow_anim_style);
            // Anchored to the root player layout and shown at the bottom center with the popup
            // animation style.
            exitPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * 隐藏 退出对话框
     */
    private void dismissExitDialog() {
        if (exitPopup != null && exitPopup.isShowing()) {
            exitPopup.dismiss();
            exitPopup = null;
        }
    }

    @Override
    protected void playAndHideControls() {
        // Both transitions apply only after playback has started; before that the surface callback
        // and loadMedia control startup.
        if (videoPlayer.getStarted()) {
            togglePlayPause();
            tryHideControls();
        }
    }

    @Override
    protected void pauseAndShowControls() {
        if (videoPlayer.getStarted()) {
            pausePlayback();
            toggleControls();
        }
    }

    @Override
    protected void resumeStream() {
        // Pausing and resuming here only take effect when getLooping is true.
        if (videoPlayer != null && videoPlayer.getLooping()) {
            togglePlayPause();
        }

    }

    @Override
    protected void pauseStream() {
        if (videoPlayer != null && videoPlayer.getLooping()) {
            pausePlayback();
        }

    }

    // 电池广播接收者
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to -1, leaving percent at -1. Example: level 45 of scale 50
            // gives 90, which selects the 90 icon.
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int current = intent.getIntExtra("status", -1);
            int percent = -1;
            if (level >= 0 && scale > 0) {
                percent = (level * 100) / scale;
            }
            switch (current) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    // The brackets are uneven: 61 to 75 maps to the 70 icon and 76 to 85 to the 80
                    // icon. A percent of 0 or below changes no icon, and neither does an unlisted
                    // status.
                    if (percent > 0 && percent <= 10) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity10);
                    } else if (10 < percent && percent <= 20) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity20);
                    } else if (20 < percent && percent <= 30) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity30);
                    } else if (30 < percent && percent <= 40) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity40);
                    } else if (40 < percent && percent <= 50) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity50);
                    } else if (50 < percent && percent <= 60) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity60);
                    } else if (60 < percent && percent <= 75) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity70);
                    } else if (75 < percent && percent <= 85) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity80);
                    } else if (85 < percent && percent <= 99) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity90);
                    } else if (percent == 100) {
                        batteryImage.setBackgroundResource(R.drawable.icon_electricity100);
                    }
                    break;

            }
            // The text is written for any status, so missing extras show "-1%".
            batteryText.setText(percent + "%");
        }
    }

    /**
     * Runs on its own background thread and is cancelled in onDestroy.
     */
    Timer clockTimer = new Timer();

    private void startClock() {
        // A single Calendar is shared by the timer thread and the posted runnable, which reads it
        // later on the UI thread.
        final Calendar calendar = Calendar.getInstance();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                long timer = System.currentTimeMillis();
                calendar.setTimeInMillis(timer);
                // View updates must run on the UI thread, so the tick is posted to timeText
                // instead of setting text from the timer thread.
                timeText.post(new Runnable() {

                    @Override
                    public void run() {

                        // Only minutes get a leading zero, so 9:05 shows as "9:05" and 14:30 as
                        // "14:30".
                        if (calendar.get(Calendar.MINUTE) < 10) {
                            timeText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":0"
                                    + calendar.get(Calendar.MINUTE));
                        } else {
                            timeText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":"
                                    + calendar.get(Calendar.MINUTE));
                        }

                    }

                });

            }

        };

        // First tick runs at once, then every 1000 ms.
        clockTimer.schedule(task, 0, 1 * 1000);// 每1秒更新一次
    }

    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering. The matching unregister happens in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void readIntentData() {
        // Everything else in the class dereferences this item, so the Intent must carry a
        // MediaItem under the "video" key.
        mediaItem = (MediaItem) this.getIntent().getSerializableExtra("video");

    }

    private int[] volumeTouchPoint = {-1, -1};
    private int[] brightTouchPoint = {-1, -1};

    @Override
    protected void onTouchEnd(TouchType type) {
        String info;
        if (type == TouchType.VolumeTouch) {
            info = volumeTouchPoint[0] + "-" + volumeTouchPoint[1];
        } else if (type == TouchType.BrightTouch) {
            info = brightTouchPoint[0] + "-" + brightTouchPoint[1];

        }
        // Only a positive target is applied, so a gesture clamped to exactly 0 does not seek.
        if (seekPosition > 0) {
            applySeek();
            seekPosition = 0;
        }
        // Resets after every touch, so the next gesture starts from the player's current position.
        resetTouchState();

    }


    @Override
    protected void onScreenSizeChanged(int oldW, int oldH) {

    }

    @Override
    protected void onTouchPoint(int x, int y) {

    }

    @Override
    protected void onPreviousClick() {

    }

    @Override
    protected void onNextClick() {

    }

    @Override
    protected void onSpeedClick() {

    }

    @Override
    protected void onSeekGesture(float percent) {
        // Scales the gesture by one fifth before seekByGesture divides by 25, so the offset is
        // percent/125 of the duration.
        seekByGesture(percent / 5);
    }


    /**
     * 显示等待对话框
     */
    LoadingDialog loadingDialog;

    public void showLoading(int msg) {
        if (loadingDialog == null) {
            // Created once with the first message id; later calls reuse that dialog and ignore the
            // msg argument.
            loadingDialog = new LoadingDialog(this, msg,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }
        // Skips show while the activity is finishing.
        if (!this.isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    @Override
    protected void onPlayClick() {
        // When started, a ready player is paused. Otherwise playback resumes and auto-hide is
        // armed for ten seconds.
        if (videoPlayer.getStarted()) {
            if (videoPlayer.getReady()) {
                pausePlayback();
            } else {
                togglePlayPause();
                handler.sendEmptyMessageDelayed(131072, 10 * 1000);
            }
        }
    }

    /**
     * Retries playFile with the media path only when connected and the network is allowed;
     * otherwise it shows a toast and closes the loading dialog.
     */
    protected void checkNetworkAndPlay() {
        if (!NetworkUtil.isConnected(context)) {
            ToastUtil.showTextRes(getApplicationContext(), R.string.global_no_internet);
            dismissLoading();
        } else if (!NetworkUtil.isNetworkAllowed(context)) {
            ToastUtil.showTextRes(getApplicationContext(), R.string.global_open_only_wifi);
            dismissLoading();
        } else {
            videoPlayer.playFile(mediaItem.getPath());
        }
    }

    protected boolean loadMedia() {
        // Shows the loading dialog first; the prepare and error callbacks close it.
        showLoading(R.string.player_load_rtsp);
        boolean isOpenNet = false;
        // Path and network checks run only when connected. Without a connection isOpenNet stays
        // false and playFile is called directly. The method returns false only when connected with
        // an empty path or a disallowed network.
        if (NetworkUtil.isConnected(context)) {
            if (StringUtil.isNotEmpty(mediaItem.getPath())) {
                isOpenNet = true;
            } else {
                ToastUtil.showText(getApplicationContext(), "播放地址为空");
                dismissLoading();
                return false;
            }
        }
        if (isOpenNet && !NetworkUtil.isNetworkAllowed(context)) {
            ToastUtil.showTextRes(getApplicationContext(), R.string.global_open_only_wifi);
            dismissLoading();
            return false;
        } else {
            videoPlayer.playFile(mediaItem.getPath());
        }
        return true;
    }

    @Override
    protected void onBackClick() {
        // Pauses before the popup so its cancel button can resume.
        pausePlayback();
        showExitDialog();
    }

    @Override
    protected void onSeekStart(SeekBar seekBar) {

    }

    @Override
    protected void onSeekStop(SeekBar seekBar) {
        if (videoPlayer.getStarted()) {
            // The seek bar's max is set to the duration in ms, so its progress is an absolute
            // position in ms.
            videoPlayer.seekTo(seekBar.getProgress());
        }
    }

    @Override
    protected void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // Any exception while formatting the progress text is silently swallowed.
        try {
            String timeLen = TimeUtil.formatTime(progress / 1000);
            String totalLen = TimeUtil.formatTime(videoPlayer.getDuration() / 1000);
            progressText.setText(timeLen + "/" + totalLen);
            progressText.invalidate();
        } catch (Exception e) {

        }
    }

    @Override
    protected void setSurfaceHolder(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        // The surface must be attached before loadMedia starts playback on it.
        videoPlayer.setSurfaceView(surfaceView);
        videoPlayer.setSurfaceHolder(this.surfaceHolder);
        Logger.debug(tag, "surfaceCreated............");
        if (playerListener != null) {
            // Raising -3 saves the current position if playback has started, before loading begins
            // again.
            playerListener.onEvent(-3);
        }
        loadMedia();
    }

    @Override
    protected void onSurfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(tag, "surfaceDestroyed..........");
        if (playerListener != null) {
            // Raising -2 saves the position while the player still exists, before release.
            playerListener.onEvent(-2);
        }
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    @Override
    protected void onStart() {
        Logger.debug(tag, "onStart");
        // Runs before super.onStart and only acts if playback had already started.
        playAndHideControls();
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.debug(tag, "onResume");
        // Shows the controls when returning unless locked, which also arms the auto-hide timer.
        if (!isLocked()) {
            toggleControls();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.debug(tag, "onPause");
        // Saves before pausing so the stored position matches the paused point.
        if (videoPlayer.getStarted()) {
            savePlaybackPosition();
            pausePlayback();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.debug(tag, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(tag, "onDestroy");
        // Stops the player, then unregisters the receiver and cancels the timer, so no battery or
        // clock update reaches the views after destruction.
        videoPlayer.stop();
        super.onDestroy();
        unregisterBatteryReceiver();
        clockTimer.cancel();// 停止更新时间
    }


}
