/*
 * Speaks text for the reader through one shared SpeechSynthesizer set to the cloud engine.
 * getInstance builds the synthesizer from the first caller's context, and speak, pause, resume and
 * stop all act on it. stopAll halts speech without creating the singleton, and
 * SimpleSynthesizerListener supplies empty callbacks to override selectively.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.content.Context;
import android.os.Bundle;

import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class SpeechPlayer {

	private static SpeechPlayer instance = null;
	private SpeechSynthesizer synthesizer;

	private SpeechPlayer(Context context) {
		// 初始化合成对象
		synthesizer = SpeechSynthesizer.createSynthesizer(context, null);
		// 设置发音人
		synthesizer.setParameter("voice_name", "xiaoyan");
		// 设置语速
		synthesizer.setParameter("speed", "50");
		// 设置音量
		synthesizer.setParameter("volume", "80");
		// 设置云端
		synthesizer.setParameter("engine_type", "cloud");
	}

	/**
	 * Synchronized so two threads cannot each create a synthesizer. Contexts passed by later calls
	 * are ignored.
	 */
	public synchronized static SpeechPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new SpeechPlayer(context);
		}
		return instance;
	}

	public void speak(String raw, SynthesizerListener listener) {
		// Empty text is ignored. Speech already in progress is cut off, so only the newest text is
		// heard.
		if (StringUtil.isNotEmpty(raw)) {
			Logger.info("soundplay", getClass().getSimpleName() + ":" + raw);
			if (synthesizer.isSpeaking()) {
				synthesizer.stopSpeaking();
			}
			// 合成
			synthesizer.startSpeaking(raw, listener);
		}
	}

	/**
	 * 暂停播放
	 */
	public void pauseSpeaking() {
		boolean isSpeaking = synthesizer.isSpeaking();
		if (isSpeaking) {
			synthesizer.pauseSpeaking();
		} else {
			return;
		}
	}

	/**
	 * 继续朗读
	 */
	public void resumeSpeaking() {
		// Passed straight to the synthesizer with no speaking check, unlike pause and stop.
		synthesizer.resumeSpeaking();
	}

	/**
	 * 关闭音频
	 */
	public void stopSpeaking() {
		boolean isSpeaking = synthesizer.isSpeaking();
		if (isSpeaking) {
			synthesizer.stopSpeaking();
		} else {
			return;
		}
	}

	// 停止所有的音频
	public static void stopAll() {
		// Does nothing if no instance was ever created.
		if (instance != null) {
			instance.stopSpeaking();
		}
	}

	/**
	 * Empty implementations of every SynthesizerListener callback, so a subclass overrides only
	 * the ones it needs.
	 */
	public static class SimpleSynthesizerListener implements SynthesizerListener {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onCompleted(SpeechError arg0) {
		}

		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
		}
	}

}
