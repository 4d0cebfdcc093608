/*
 * Plays one url or local file through an Android MediaPlayer on the inherited surface and forwards
 * prepare, seek, buffering and completion events to the inherited listener. playFile either starts
 * EncodeProxy for a remote http url in proxy mode or decrypts an encrypted local file in place. It
 * then has prepareMediaPlayer create or reset the player and calls prepareAsync; onPrepared sets
 * started, which gates seekTo, startTimer and pausePlayback. release and onCompletion free the
 * player and re-encrypt the file through saveEncoding or resetState, and onError replays the file
 * once without the proxy.
 */
package com.obdera.chinaacc.ebook.scan.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.obdera.baseplayer.BasePlayer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.scan.player.utils.UrlUtils;
import com.obdera.encode.Encode;
import com.obdera.encode.EncodeProxy;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppUtils;
import com.obdera.frame.widget.ToastUtil;

import java.io.IOException;

public class VideoPlayer extends BasePlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    /**
     * Local proxy started by playFile for remote urls and stopped by saveEncoding whenever proxy
     * mode is on.
     */
    private EncodeProxy encoder;
    /**
     * Last value passed to playFile; onError replays it and the re-encryption in saveEncoding and
     * resetState works on it.
     */
    private String filePath = "";
    /**
     * Set by onError before its replay: playFile then skips the proxy branch, a further error
     * tears the player down, and release and resetState re-encrypt filePath. Nothing in this class
     * sets it back to false.
     */
    private boolean encoded = false;
    /**
     * Set when playFile decodes the local file in place, so saveEncoding re-encodes it.
     */
    private boolean decoded = false;
    protected boolean autoStart = true; // seek 后是否自动开始播放


    public VideoPlayer(Activity activity, int width, MediaItem mediaItem) {
        super(activity, width);
        this.activity = activity;
        this.mediaItem = mediaItem;
        encoder = new EncodeProxy(activity);
    }


    /**
     * Codes 701 and 702 only ever report 0 and 100 to onBufferingProgress, and onBufferingUpdate
     * is empty, so no intermediate percentage reaches the listener. Returning false marks the info
     * as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i("AVPlayUI", "onInfo" + what);

        switch (what) {
            // 因网络异常、错误的链接地址、画中画服务器没有打开、本地文件路径错误等原因 导致未能成功播放
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                ToastUtil.showMessage(activity, activity.getString(R.string.player_load_net_check));
                break;
            // 开始缓冲
            case 701:
                if (listener != null)
                    listener.onBufferingProgress(0);
                break;
            // 缓冲完成
            case 702:
                if (listener != null)
                    listener.onBufferingProgress(100);
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        paused = false;
        if (listener != null)
            listener.onSeekComplete();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Skips a zero width, which adjustVideoSize would otherwise divide by.
        if (width > 0)
            adjustVideoSize(width, height);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not follow it with
     * onCompletion. Example: a first error code other than 1 sets encoded and replays filePath; a
     * second such error, with the player present, stops and frees it without running saveEncoding.
     */
    @Override
    public boolean onError(MediaPlayer mp, int error, int extra) {
        Logger.error("AVPlayUI", "onError.........." + error);
        try {
            if (error == 1) {
                release();
            } else if ((mediaPlayer != null) && (encoded)) {
                mediaPlayer.reset();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            } else {
                // The flag makes the replay take the local Encode branch instead of the proxy.
                encoded = true;
                playFile(filePath);
            }
        } catch (Exception e) {
            Logger.error("AVPlayUI",
                    String.valueOf(e.getMessage()));
        }
        return true;
    }

    /**
     * 播放器准备好的时候调用
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback does not begin here; it starts only when startTimer is called.
        Logger.info("AVPlayUI", "onPrepared..........");
        started = true;
        if (listener != null)
            listener.onPrepared();
    }

    /**
     * 视频播放完成的时候调用
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // release runs before the listener is notified, so inside its onCompletion getDuration and
        // getCurrentPosition already return 0.
        Logger.info("AVPlayUI", "onCompletion..........");
        muted = true;
        release();
        resetState();
        if (listener != null)
            listener.onCompletion();
    }

    public void onZoom(float zoom) {
    }

    /**
     * 视频在暂停状态下调用seek移动到指定的位置
     */
    public void seekAndResume(int position) {
        // The seek happens only for 1 < position < duration, so 0 or 1 resumes from the current
        // point; the delayed handler message is posted on every call that has a player.
        if (mediaPlayer != null) {
            if (position > 1 && position < mediaPlayer.getDuration())
                mediaPlayer.seekTo(position);
            if (autoStart)
                startTimer();
            else
                autoStart = true;
            handler.sendEmptyMessageDelayed(0x20000, 10000);
        }
    }


    public void seekTo(int position) {
        // Ignored until onPrepared and for negative positions; there is no upper bound check here
        // and playback is not restarted.
        if (started) {
            if (mediaPlayer != null) {
                if (position >= 0) {
                    paused = true;
                    mediaPlayer.seekTo(position);
                }
            }
        }
    }

    /**
     * 启动视频播放
     */
    public void startTimer() {
        if (started) {
            if (mediaPlayer != null && !released) {
                ready = true;
                mediaPlayer.start();
            }
        }
    }

    /**
     * 暂停视频播放
     */
    public void pausePlayback() {
        if (started) {
            if (mediaPlayer != null) {
                ready = false;
                mediaPlayer.pause();
            }

        }
    }

    /**
     * 释放播放器
     */
    @Override
    public void release() {
        // Stops only a started player, frees it and clears completed, paused, started and ready;
        // saveEncoding runs even with no player, so repeated calls repeat its checks.
        if (mediaPlayer != null) {
            if (started)
                mediaPlayer.stop();
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Logger.error("AVPlayUI", e.toString());
            }
            completed = false;
            paused = false;
            started = false;
            ready = false;
            mediaPlayer = null;
        }
        saveEncoding();
    }

    /**
     * 保存播放文件
     */
    public void saveEncoding() {
        // 代理方式
        if (AppPreferences.getInstance().isProxyPlay()) {
            // The proxy stops on each call in proxy mode; filePath is re-encrypted here only after
            // an onError replay and only while Encode.isEncode returns 0.
            encoder.stop();
            if (encoded) {
                if (Encode.isEncode(filePath) == 0) {
                    int rs = Encode.Encodefile4self(filePath,
                            AppUtils.getEncodeKey(activity));
                    Logger.info("AVPlayUI", "encodefile4self ret is:" + rs);
                }
            }
        }
        // Any mode: re-encodes a file that playFile decoded in place.
        if (decoded) {
            // Runs in either mode; decoded is cleared so a second release does not encode the file
            // again.
            if (Encode.isEncode(filePath) == 0) {
                int rs = Encode.Encodefile4self(filePath,
                        AppUtils.getEncodeKey(activity));
                Logger.info("AVPlayUI", "encodefile4self ret is:" + rs);
            }
            decoded = false;
        }

    }

    public void prepareMediaPlayer() {
        // The first call creates the player and registers this object for all seven callbacks;
        // later calls return the same player to idle, stopping it first if playing, so
        // setDataSource can be called again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } else {
            mediaPlayer.reset();
        }
    }

    /**
     * 根据屏幕和视频尺寸设置播放器界面大小
     */
    public void adjustVideoSize(final int videoWidth, final int videoHeight) {

        // Fits the video inside the screen at its own aspect ratio: screen 1920x1080 (1.78) with
        // video 640x480 (1.33) takes the first branch, hRatio 2.25, giving 1440x1080; a wider
        // video scales by wRatio instead.
        final float screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        final float screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        final float wRatio = (float) screenWidth / videoWidth;
        final float hRatio = (float) screenHeight / videoHeight;
        int nw = 0;
        int nh = 0;

        if ((screenWidth / screenHeight) > ((float) videoWidth / videoHeight)) {
            // 屏幕宽度比视频宽
            nw = (int) (videoWidth * hRatio);
            nh = (int) (videoHeight * hRatio);
        } else {
            // 屏幕宽度比视频窄
            nw = (int) (videoWidth * wRatio);
            nh = (int) (videoHeight * wRatio);
        }

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = nw;
        layoutParams.height = nh;
        surfaceView.setLayoutParams(layoutParams);
        Logger.info("AVPlayUI", "onVideoSizeChanged..........");
    }

    public void playFile(String url) {
        String path = url;
        try {

            // Stored before any step that can fail, so onError and saveEncoding still see this
            // url.
            filePath = url;
            // 代理方式
            if (AppPreferences.getInstance().isProxyPlay() && (!encoded) && path.startsWith("http")) {
                // Proxy branch (remote urls): starts the local proxy for the remote host and points
                // the url at it. Otherwise the file is decoded in place when Encode reports it
                // encrypted (1).
                // Exceptions are logged and playback still starts with path.
                String host = UrlUtils.getHost2(path);
                encoder.setEnabled(true);
                encoder.setHost(host);
                encoder.start();
                // Swaps the remote host's /sec path for the local proxy's /ssec path; an
                // unparseable url becomes an empty string.
                path = UrlUtils.rewriteSecureUrl("127.0.0.1:11211", path);
            } else {
                // A result of 1 triggers in-place decryption; decoded is set whatever Decodefile
                // returns, so release will try to re-encrypt.
                int ret = Encode.isEncode(path);
                if (ret == 1) {//已加密
                    ret = Encode.Decodefile(path, AppUtils.getEncodeKey(activity));
                    decoded = true;
                    Logger.info("AVPlayUI", "decodefile ret is:" + ret);
                } else {
                    Logger.info("AVPlayUI", "decodefile ret is" + ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("AVPlayUI", e.toString());

        }
        try {
            //  播放器准备播放
            prepareMediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 让系统音量跟随播放改变
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getDuration() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();

        return 0;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        return 0;
    }

    /**
     * Clears ready, started and paused and, after an onError replay, re-encrypts filePath while
     * Encode.isEncode returns 0, regardless of proxy mode.
     */
    public void resetState() {
        ready = false;
        started = false;
        paused = false;
        if (encoded)
            if (Encode.isEncode(filePath) == 0) {
                int rs = Encode.Encodefile4self(filePath,
                        AppUtils.getEncodeKey(activity));
                Logger.info("AVPlayUI", "encodefile4self ret is:" + rs);
            }
    }
}
