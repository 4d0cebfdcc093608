// Stand-in for the iFlytek MSC speech SDK's SpeechSynthesizer (not served by any registry). There is
// no speech engine here: it walks the given text sentence by sentence at the rate set by "speed" and
// reports begin, buffer/speak progress and completion to the listener on the main looper, as the
// real synthesizer does; pause, resume and stop act on that walk.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

	private static SpeechSynthesizer synthesizer;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> parameters = new HashMap<String, String>();
	private String text;
	private SynthesizerListener listener;
	/** Position in text up to which speech has been reported. */
	private int position;
	private boolean speaking;
	private boolean paused;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (!speaking || paused) {
				return;
			}
			if (position >= text.length()) {
				speaking = false;
				SynthesizerListener l = listener;
				listener = null;
				if (l != null) {
					l.onCompleted(null);
				}
				return;
			}
			int end = nextSentenceEnd(position);
			int begin = position;
			position = end;
			int percent = position * 100 / text.length();
			if (listener != null) {
				listener.onBufferProgress(percent, begin, end, null);
				listener.onSpeakProgress(percent, begin, end);
			}
			handler.postDelayed(this, (long) (end - begin) * millisPerChar());
		}
	};

	/**
	 * Always reports SUCCESS on the main looper. The real synthesizer reports the result code of
	 * its engine's setup.
	 */
	protected SpeechSynthesizer(Context context, InitListener listener) {
		if (listener != null) {
			final InitListener l = listener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onInit(ErrorCode.SUCCESS);
				}
			});
		}
	}

	public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		if (synthesizer == null) {
			synthesizer = new SpeechSynthesizer(context, listener);
		}
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
		return true;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * Always returns SUCCESS and reports no error for any text, because nothing is synthesized
	 * here. The real call can return an error code.
	 */
	public int startSpeaking(String text, SynthesizerListener listener) {
		handler.removeCallbacks(step);
		this.text = text == null ? "" : text;
		this.listener = listener;
		this.position = 0;
		this.speaking = true;
		this.paused = false;
		if (listener != null) {
			final SynthesizerListener l = listener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (speaking && SpeechSynthesizer.this.listener == l) {
						l.onSpeakBegin();
					}
				}
			});
		}
		handler.post(step);
		return ErrorCode.SUCCESS;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void pauseSpeaking() {
		if (speaking && !paused) {
			paused = true;
			handler.removeCallbacks(step);
			if (listener != null) {
				listener.onSpeakPaused();
			}
		}
	}

	public void resumeSpeaking() {
		if (speaking && paused) {
			paused = false;
			if (listener != null) {
				listener.onSpeakResumed();
			}
			handler.post(step);
		}
	}

	public void stopSpeaking() {
		handler.removeCallbacks(step);
		speaking = false;
		paused = false;
		listener = null;
	}

	public boolean destroy() {
		stopSpeaking();
		synchronized (SpeechSynthesizer.class) {
			if (synthesizer == this) {
				synthesizer = null;
			}
		}
		return true;
	}

	private int nextSentenceEnd(int from) {
		for (int i = from; i < text.length(); i++) {
			if ("。！？；，.!?;,\n".indexOf(text.charAt(i)) >= 0) {
				return i + 1;
			}
		}
		return text.length();
	}

	/** "speed" runs 0..100 with 50 as a normal reading pace of about 4.5 characters a second. */
	private long millisPerChar() {
		int speed = 50;
		try {
			String s = parameters.get("speed");
			if (s != null) {
				speed = Integer.parseInt(s.trim());
			}
		} catch (NumberFormatException e) {
			// keep the normal pace
		}
		return 11000L / Math.max(1, speed);
	}
}
