/*
 * Reads and writes strings in a private SharedPreferences file named by the caller.
 */
package org.nordavia.lib.prefs;

import android.content.Context;

/** Strings kept in a named preference file. */
public class PreferenceUtil {
    public static String getString(Context context, String file, String key) {
        // Null when the key has never been stored in that file.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply changes the in-memory values at once and writes the file in the background.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
