// Stands in for the maker's in-house framework (not shipped with the app): the app's log.
package com.obdera.frame.log;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Writes to android.util.Log. debug/info lines only while isDebug (the debug-mode switch of the
 * settings screen) is on; warnings and errors always. The latest lines are kept for uploadLog.
 */
public class Logger {

	/** The debug-mode switch. */
	public static boolean isDebug = false;

	private static final int KEPT_LINES = 500;
	private static final LinkedList<String> lines = new LinkedList<String>();

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void log(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void i(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	/** Logs String.format(format, args); a format that does not fit its args is logged as given. */
	public static void logFormat(String tag, String format, Object... args) {
		String msg;
		try {
			msg = String.format(format, args);
		} catch (IllegalFormatException e) {
			msg = format + " " + Arrays.toString(args);
		}
		write(Log.DEBUG, tag, msg);
	}

	/** Hands the kept log lines to an app the user picks (mail, chat ...) to send them. */
	public static void uploadLog(Activity activity) {
		StringBuilder text = new StringBuilder();
		synchronized (lines) {
			for (String line : lines) {
				text.append(line).append('\n');
			}
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "log " + activity.getPackageName());
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(send, "log"));
	}

	private static void write(int level, String tag, String msg) {
		if (level < Log.WARN && !isDebug) {
			return;
		}
		String text = String.valueOf(msg);
		Log.println(level, String.valueOf(tag), text);
		String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " "
				+ tag + ": " + text;
		synchronized (lines) {
			lines.add(line);
			if (lines.size() > KEPT_LINES) {
				lines.removeFirst();
			}
		}
	}
}
