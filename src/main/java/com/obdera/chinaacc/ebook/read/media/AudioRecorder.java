/*
 * Wraps one MediaRecorder that captures microphone audio as AMR narrowband into a fixed file path.
 * The constructor configures and prepares the recorder, startRecording begins capture, and
 * stopRecording stops and releases it. A prepare failure is only logged, so it shows up later when
 * start is called.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.media.MediaRecorder;

import com.obdera.frame.log.Logger;

import java.io.IOException;

public class AudioRecorder {
	private MediaRecorder recorder = new MediaRecorder();
	/**
	 * Kept so that startRecording can configure a new recorder for the same file when the field is
	 * null.
	 */
	String outputPath;

	public AudioRecorder(String path) {
		outputPath = path;
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			Logger.info("MyRecorder", e.toString());
		} catch (IOException e) {
			Logger.info("MyRecorder", e.toString());
		}
	}

	public void startRecording() {
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(outputPath);
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				Logger.info("MyRecorder", e.toString());
			} catch (IOException e) {
				Logger.info("MyRecorder", e.toString());
			}
		}
		recorder.start();
	}

	public void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception ex) {
				Logger.info("MyRecorder", ex.toString());
			} finally {
				recorder.release();
			}
		}
	}

	/**
	 * MediaRecorder reports the peak amplitude sampled since the previous call; 0 is returned when
	 * there is no recorder.
	 */
	public double getMaxAmplitude() {
		if (recorder != null) {
			return recorder.getMaxAmplitude();
		}
		return 0;
	}
}
