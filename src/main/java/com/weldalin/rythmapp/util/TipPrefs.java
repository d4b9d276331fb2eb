/*
 * Stores shown flags as booleans in the private "tips" preferences; an unknown key reads false.
 */
package com.weldalin.rythmapp.util;

import android.content.Context;

/** Which first-use tips were shown already. */
public class TipPrefs {
    private static final String NAME = "tips";

    public static boolean isShown(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setShown(Context context, String key) {
        // apply writes in the background, so the call returns before the disk write finishes.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }
}
