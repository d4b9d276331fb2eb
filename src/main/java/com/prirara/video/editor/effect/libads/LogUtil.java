/*
 * Sends the tag and message straight to Log.d, at debug priority.
 */
package com.prirara.video.editor.effect.libads;

import android.util.Log;

/** Debug logging. */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
