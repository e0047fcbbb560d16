/*
 * Thin wrappers over android.util.Log at debug, warn and error level. debug joins its parts with
 * no separator, so debug(tag, "a", "b") logs "ab", and a null part shows as "null".
 */
package com.qihoo.gamecenter.sdk.support.utils;

import android.util.Log;

public class LogUtil {
    public static void debug(String tag, String... parts) {
        StringBuilder message = new StringBuilder();
        for (String part : parts) {
            message.append(part);
        }
        Log.d(tag, message.toString());
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
