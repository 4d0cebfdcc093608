// Stand-in for the iFlytek MSC speech SDK's SpeechRecognizer (not served by any registry). There is no
// microphone here: a listening session reports onError (no speech heard) on the main looper, unless
// a test has handed it the words to "hear" through setHeardText(String); then it reports begin,
// the result (the plain text as the "ws/cw/w" JSON of the dictation result) and end of speech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

	private static SpeechRecognizer recognizer;
	private static String heardText;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> parameters = new HashMap<String, String>();
	private RecognizerListener listener;
	private boolean listening;

	/**
	 * Always reports SUCCESS on the main looper. The real recognizer reports the result code of
	 * its engine's setup.
	 */
	protected SpeechRecognizer(Context context, InitListener listener) {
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

	public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		if (recognizer == null) {
			recognizer = new SpeechRecognizer(context, listener);
		}
		return recognizer;
	}

	/** For tests: the words the next listening session hears (once). */
	public static synchronized void setHeardText(String text) {
		heardText = text;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			if (key != null && key.equals("params")) {
				parameters.clear();
			} else {
				parameters.remove(key);
			}
		} else {
			parameters.put(key, value);
		}
		return true;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public int startListening(RecognizerListener l) {
		if (listening) {
			return ErrorCode.ERROR_ENGINE_BUSY;
		}
		listening = true;
		listener = l;
		final String text;
		synchronized (SpeechRecognizer.class) {
			text = heardText;
			heardText = null;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecognizerListener current = listener;
				if (!listening || current == null) {
					return;
				}
				listening = false;
				listener = null;
				if (text == null) {
					current.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦"));
					return;
				}
				current.onBeginOfSpeech();
				current.onResult(new RecognizerResult(toResultJson(text)), true);
				current.onEndOfSpeech();
			}
		});
		return ErrorCode.SUCCESS;
	}

	/**
	 * The real stopListening ends recording so that the session can return what it heard. Here it
	 * does nothing, and only the report already posted by startListening arrives.
	 */
	public void stopListening() {
		// with nothing recorded, the pending session reports as it would have
	}

	public void cancel() {
		listening = false;
		listener = null;
	}

	public boolean destroy() {
		cancel();
		synchronized (SpeechRecognizer.class) {
			if (recognizer == this) {
				recognizer = null;
			}
		}
		return true;
	}

	private static String toResultJson(String text) {
		try {
			JSONObject w = new JSONObject().put("w", text).put("sc", 0);
			JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(w));
			return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
					.put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
