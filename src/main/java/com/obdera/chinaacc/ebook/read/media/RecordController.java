/*
 * Drives voice notes for NoteActivity: a pausable microphone recording written as one AMR file per
 * segment and joined on the final stop, plus playback of saved or remote recordings through
 * MediaPlayer. Recording state, elapsed seconds and the last amplitude are static and shared with
 * a background timer thread. That thread posts 200 each second to refresh the meter and 100 at the
 * time limit to finish the recording, while 300 drives the playback position display. A finished
 * recording reaches the activity as a ResourceInfo through onRecordInserted.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;
import com.obdera.chinaacc.ebook.read.ui.NoteActivity;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordController {

	private AudioRecorder recorder;
	private MediaPlayer player;
	private NoteActivity activity;
	private String filePath;
	private String fileName;
	private String playingId;
	private boolean isPaused = false;
	private boolean recording = false;
	/**
	 * Files of the segments finished so far, in recording order. One is added at each pause, and
	 * the open one is added on the final stop.
	 */
	private List<String> segmentPaths = null;
	/**
	 * Counted by the timer thread and compared against maxRecordSeconds (180) and minRecordSeconds
	 * (2).
	 */
	private static int elapsedSeconds = 0;
	private static int maxRecordSeconds = 180;
	private static int minRecordSeconds = 2;
	private static int STATE_IDLE = 0;
	private static int STATE_RECORDING = 1;
	private static int STATE_PAUSED = 2;
	/**
	 * Static, so every instance shares one state: STATE_RECORDING while capturing, STATE_PAUSED
	 * between segments, and STATE_IDLE otherwise.
	 */
	private static int recordState = STATE_IDLE;
	private static double amplitude = 0.0D;
	/**
	 * Set by playRecord and cleared by stopPlayback or by switching to another recording; while it
	 * is set, recording cannot start.
	 */
	private boolean playbackActive;
	/**
	 * Volatile so a running timer thread sees that it has been replaced and exits.
	 */
	private volatile Thread timerThread;

	public void setPlaybackActive(boolean playbackActive) {
		this.playbackActive = playbackActive;
	}

	public void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isRecording() {
		return recordState == STATE_RECORDING;
	}

	public boolean isPlayerPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	public RecordController(Activity activity) {
		this.activity = (NoteActivity) activity;
		segmentPaths = new ArrayList<String>();
	}

	/**
	 * isPause true resumes a paused recording, keeping the existing timer and the recording flag.
	 * On failure the state falls back to PAUSED for a resume or IDLE for a fresh start.
	 */
	public void startRecording(boolean isPause) {
		if (!StorageUtils.isSdCardAvailable()) {
			ToastUtil.showMessage(activity, "请插入SD卡");
			return;
		}
		if ((recordState == STATE_RECORDING) || playbackActive) {
			return;
		}
		recordState = STATE_RECORDING;
		try {
			// Every start, including a resume, writes into a new file named from the current time.
			prepareRecorder();
			recorder.startRecording();
			if (!isPause) {
				activity.showRecording();
				recording = true;
				startTimer();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			recordState = isPause ? STATE_PAUSED : STATE_IDLE;
		} catch (Exception e) {
			e.printStackTrace();
			recordState = isPause ? STATE_PAUSED : STATE_IDLE;
		}
	}

	/**
	 * needStop true forces the pause branch even while paused. setRecordIcon receives the isPaused
	 * value from before the toggle.
	 */
	public void toggleRecording(boolean needStop) {
		if (!StorageUtils.isSdCardAvailable()) {
			ToastUtil.showMessage(activity, "请插入SD卡");
			return;
		}
		recording = true;
		if (isPaused && !needStop) {
			startRecording(true);
			// A resume that failed to start stays paused, so the final stop still works.
			if (recordState == STATE_RECORDING) {
				activity.setRecordIcon(isPaused);
				isPaused = false;
			}
		} else {
			stopRecording(true);
			activity.setRecordIcon(isPaused);
			isPaused = true;
		}
	}

	private void prepareRecorder() {
		if (StorageUtils.isSdCardAvailable()) {
			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ ConfigManager.getInstance().getProperties().getProperty("recordpath");
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			// generateFileName also sets fileName, which becomes the name reported for the
			// recording.
			setFilePath(new File(dir + File.separator, generateFileName())
					.getPath());
			recorder =  new AudioRecorder(getFilePath());
		} else {
			ToastUtil.showNotice(activity, "sd卡不可用");
		}
	}

	private void startTimer() {
		// A new thread replaces any previous one. The old thread leaves its loop because
		// timerThread no longer refers to it, and the check after sleeping keeps it from counting
		// one more second.
		timerThread = new Thread() {
			@Override
			public void run() {
				elapsedSeconds = 0;
				while (recording && (timerThread == this)) {
					// While paused the thread only sleeps, so elapsedSeconds counts recorded time
					// and continues after a resume.
					if (recordState == STATE_RECORDING) {
						Message msg = new Message();
						// The stop is posted to the main thread rather than done here, because
						// stopRecording updates the activity.
						if (elapsedSeconds >= maxRecordSeconds
								&& elapsedSeconds != 0) {
							msg.what = 100;
							handler.sendMessage(msg);
						} else {
							try {
								Thread.sleep(1000);
								if (timerThread != this) {
									break;
								}
								elapsedSeconds++;
								if (recordState == STATE_RECORDING) {
									amplitude = recorder.getMaxAmplitude();
								}
								msg.what = 200;
								handler.sendMessage(msg);

							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		timerThread.start();
	}

	/**
	 * isPause true pauses and closes the current segment, while false finishes the recording.
	 * Nothing happens unless the controller is recording or paused.
	 */
	public void stopRecording(boolean isPause) {
		if ((recordState == STATE_RECORDING) || isPaused) {
			recordState = STATE_PAUSED;
			// When already paused, the recorder was stopped and its segment listed at pause time,
			// so neither step is repeated.
			if (!isPaused) {
				try {
					recorder.stopRecording();
					amplitude = 0.0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A final stop with fewer than 2 counted seconds discards the recording and reports
			// null to the activity.
			if ((elapsedSeconds < minRecordSeconds) && !isPause) {
				recordState = STATE_IDLE;
				activity.onRecordInserted(null);
				recording = false;
				segmentPaths.clear();
				isPaused = false;
				ToastUtil.showMessage(activity, "录音不能少于1秒!");
			} else if (!isPause) {
				if (!isPaused) {
					segmentPaths.add(getFilePath());
				}
				// Several segments are joined into a new file that then becomes filePath, so the
				// info built below describes the merged file.
				if (segmentPaths.size() > 1) {
					mergeSegments();
				}
				ResourceInfo info = new ResourceInfo();
				info.name = getFileName();
				info.url = getFilePath();
				info.sizeBytes = String.valueOf(getFileSize(getFilePath()));
				activity.onRecordInserted(info);
				segmentPaths.clear();
				// Clearing these fields makes the next recording start fresh.
				filePath = null;
				fileName = null;
				playingId = null;
				isPaused = false;
				recordState = STATE_IDLE;
				recording = false;
			} else if (!isPaused) {
				segmentPaths.add(getFilePath());
			}
		}
	}

	/**
	 * Appends the segments in order to a new file named from the current time. If that name
	 * already exists, nothing is merged and filePath keeps the last segment.
	 */
	private void mergeSegments() {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		if (StorageUtils.isSdCardAvailable()) {

			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ ConfigManager.getInstance().getProperties().getProperty("recordpath");
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			File f = new File(dir + File.separator, generateFileName());
			if (f.exists()) {
				return;
			} else {
				try {
					f.createNewFile();
					fos = new FileOutputStream(f);
					for (int i = 0; i < segmentPaths.size(); i++) {
						File tmFile = new File(segmentPaths.get(i));
						fis = new FileInputStream(tmFile);
						// available() is taken as the whole file size, so each segment is read
						// into one buffer.
						byte[] buffer = new byte[fis.available()];
						int last = buffer.length;
						if (i == 0) {
							while (fis.read(buffer) != -1) {
								fos.write(buffer, 0, last);
							}
						} else// 去掉录音中非首个录音文件的amr头部数据共6个字节。
						{
							while (fis.read(buffer) != -1) {
								// A 1006-byte segment, for example, contributes bytes 6 through
								// 1005.
								fos.write(buffer, 6, last - 6);
							}
						}
						fos.flush();
						fis.close();
					}
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// On a write error the partial output is removed, and the segment files are
					// kept.
					f.delete();
					return;
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				deleteSegments();
				setFilePath(f.getPath());
			}
		} else {
			ToastUtil.showNotice(activity, "sd卡不可用");
		}
	}

	private void deleteSegments() {
		// Runs only after a successful merge, so a single segment, which is itself the final file,
		// is never deleted.
		if ((segmentPaths == null) || (segmentPaths.size() <= 1)) {
			return;
		}
		for (int i = 0; i < segmentPaths.size(); i++) {
			File file = new File(segmentPaths.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				updateVolumeDisplay();
				break;
			case 100:
				stopRecording(false);
				break;
			case 300:
				updatePlaybackProgress();
				break;
			}
		}
	};

	private void updateVolumeDisplay() {
		int i = 0;
		// Maps the peak amplitude onto a 0–100 meter level. For example, 1000 falls between 800
		// and 1600 and gives 27, and anything above 28000 gives 100.
		if (amplitude < 50.0D) {
			i = 0;
		} else if ((amplitude > 50.0D) && (amplitude < 200.0D)) {
			i = 5;
		} else if ((amplitude > 200.0D) && (amplitude < 400.0D)) {
			i = 12;
		} else if ((amplitude > 400.0D) && (amplitude < 800.0D)) {
			i = 20;
		} else if ((amplitude > 800.0D) && (amplitude < 1600.0D)) {
			i = 27;
		} else if ((amplitude > 1600.0D) && (amplitude < 3200.0D)) {
			i = 34;
		} else if ((amplitude > 3200.0D) && (amplitude < 5000.0D)) {
			i = 40;
		} else if ((amplitude > 5000.0D) && (amplitude < 7000.0D)) {
			i = 47;
		} else if ((amplitude > 7000.0D) && (amplitude < 10000.0D)) {
			i = 54;
		} else if ((amplitude > 10000.0D) && (amplitude < 14000.0D)) {
			i = 60;
		} else if ((amplitude > 14000.0D) && (amplitude < 17000.0D)) {
			i = 67;
		} else if ((amplitude > 17000.0D) && (amplitude < 20000.0D)) {
			i = 74;
		} else if ((amplitude > 20000.0D) && (amplitude < 24000.0D)) {
			i = 80;
		} else if ((amplitude > 24000.0D) && (amplitude < 28000.0D)) {
			i = 90;
		} else if (amplitude > 28000.0D) {
			i = 100;
		}
		activity.updateRecordTime(i, elapsedSeconds);
	}

	private String generateFileName() {
		fileName = DateUtils.formatFileTime(new Date());
		return fileName + ".amr";
	}

	public String getFilePath() {
		// Never returns null; an unset path reads as "".
		return filePath == null ? "" : this.filePath;
	}

	public long getFileSize(String path) {
		long size = 0L;
		if (StringUtil.isNotEmpty(path)) {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				size = file.length();
			}
		}
		return size;
	}

	public String getFileName() {
		return fileName == null ? "" : this.fileName;
	}

	public void setFilePath(String p) {
		if ("".equals(p) && (p == null)) {
			this.filePath = "";
		} else {
			this.filePath = p;
		}
	}

	public void playRecord(ResourceInfo info) {
		// Plays from info.url when that file exists. Otherwise it streams from info.localPath and
		// saves a copy under the record directory, pointing info.url at the copy.
		if (ScreenUtil.isNotEmpty(info.url)
				|| ScreenUtil.isNotEmpty(info.localPath)) {
			File file = new File(info.url);
			boolean existed = file.exists();
			// While recording or already playing, a request for a different recording stops the
			// player and retries, and a request for the same one only shows a notice.
			if ((recordState != STATE_RECORDING) && !playbackActive) {
				try {
					playingId = info.name;
					player = new MediaPlayer();
					if (file.exists()) {
						player.setDataSource(info.url);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// prepare() blocks until the local file is ready, while the remote source
						// uses prepareAsync.
						player.prepare();
					}else {
						player.setDataSource(info.localPath);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.prepareAsync();
						//保存录音到本地
						String fileName = info.localPath
								.substring(info.localPath.lastIndexOf("/") + 1);
						String dir = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ File.separator
								+ ConfigManager.getInstance().getProperties().getProperty("recordpath");
						File dest = new File(dir);
						if (!dest.exists()) {
							dest.mkdirs();
						}
						info.url = dir + File.separator + fileName;
				        FileDownloader down=new FileDownloader(info.localPath, info.url);
				        down.download();
					}
					playbackActive = true;
					player.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							player.start();
							player.seekTo(0);
							// Starts the 100 ms progress loop handled as message 300.
							handler.sendEmptyMessageDelayed(300, 100L);
						}
					});
					player.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// At the end of a clip, playback resets to the start and the activity
							// shows the full duration with position 0.
							if (playbackActive) {
								player.getDuration();
								player.seekTo(0);
								activity.setPlayIcon(true);
								activity.updatePlayTime(player.getDuration() / 1000, 0);
							}
						}
					});
					player.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Logger.error("onError", what + "extra: "
									+ extra);
							stopPlayback();
							ToastUtil.showMessage(activity, "音频文件加载失败，请重试");
							return false;
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
					stopPlayback();
					// A file at info.url that did not exist before this call is deleted.
					if (!existed) {
						FileUtil.deleteFile(info.url);
					}
					ToastUtil.showMessage(activity, "音频文件加载失败，请重试");
				}
			} else if (player != null) {
				if (info.name.equals(playingId)) {
					ToastUtil.showMessage(activity, "正在播放该录音文件！");
				} else {
					if (player.isPlaying()) {
						player.stop();
					}
					player.release();
					player = null;
					playbackActive = false;
					playRecord(info);
				}
			}
		}
	}

	/**
	 * Works as a play/pause toggle: a playing clip is paused, otherwise playback seeks to the
	 * fraction sec of the duration and starts. For example, sec 0.25 of 60000 ms seeks to 15000
	 * ms.
	 */
	public void seekPlayback(float sec) {
		if ((player != null) && playbackActive) {
			if (player.isPlaying()) {
				player.pause();
				activity.setPlayIcon(true);
			} else {
				player.seekTo((int) (player.getDuration() * sec));
				player.start();
				activity.setPlayIcon(false);
				handler.sendEmptyMessageDelayed(300, 100L);
			}
		}
	}

	public void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			playbackActive = false;
			player = null;
		}
		// Called even without a player, so the activity is refreshed on every stop.
		activity.onRecordAdded();
	}

	public void pausePlayback() {
		if ((player != null) && player.isPlaying()) {
			player.pause();
			activity.setPlayIcon(true);
		}
	}

	public float getPlaybackProgress() {
		if (player != null) {
			// Returns the position as a fraction of the duration.
			return (float) player.getCurrentPosition() / player.getDuration();
		}
		return 0.0F;
	}

	private void updatePlaybackProgress() {
		// Reposts itself every 100 ms only while playing, so a pause ends the loop and
		// seekPlayback restarts it.
		if ((player != null) && player.isPlaying()) {
			activity.updatePlayTime(player.getDuration() / 1000,
					player.getCurrentPosition() / 1000);
			handler.sendEmptyMessageDelayed(300, 100L);
		}
	}
}
