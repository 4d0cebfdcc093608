// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// app's log (com.obdera.frame.log.Logger).
package com.obdera.core.log;

import com.obdera.frame.log.Logger;

public class LogUtil {

	public static void info(String tag, String msg) {
		Logger.info(tag, msg);
	}
}
