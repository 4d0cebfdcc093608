/*
 * Single-method callback through which the request classes deliver each outcome as an Android
 * Message.
 */
package com.obdera.chinaacc.ebook.scan.callback;

import android.os.Message;

public interface ScanCallback {
    public void onMessage(Message msg);
}
