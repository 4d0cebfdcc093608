// Stand-in for the iFlytek MSC speech SDK's ErrorCode constants (not served by any registry).
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
	/** Speech service busy (a session is already running). */
	public static final int ERROR_ENGINE_BUSY = 10132;
	/** No speech heard: there is no microphone here. */
	public static final int MSP_ERROR_NO_DATA = 10118;
}
