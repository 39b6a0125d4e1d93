/*
 * Thin wrappers over android.util.Log; d and e turn a null message into the text "null" before
 * logging, so callers can pass exception messages directly.
 */
package com.baidu.carlife.platform;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        // callers pass exception messages, which may be null
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr.getMessage()), tr);
    }
}
