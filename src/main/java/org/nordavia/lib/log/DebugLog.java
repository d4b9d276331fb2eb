/*
 * Passes a tag and message straight to android.util.Log at debug, info or error level, adding
 * nothing and filtering nothing.
 */
package org.nordavia.lib.log;

import android.util.Log;

/** Log lines with a tag. */
public class DebugLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
