// Stands in for the maker's in-house framework (com.obdera.frame.request.RequestRecorder): notes
// when a server path was last fetched successfully.
package com.obdera.frame.request;

import java.util.HashMap;
import java.util.Map;

public class RequestRecorder {

	private static final Map<String, Long> records = new HashMap<String, Long>();

	public static synchronized void record(String path) {
		records.put(path, System.currentTimeMillis());
	}
}
