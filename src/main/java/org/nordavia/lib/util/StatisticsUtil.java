package org.nordavia.lib.util;

import android.content.Context;

import com.weldalin.rythmapp.util.EventTracker;

/** Usage statistics: the events go to Flurry through EventTracker. */
public class StatisticsUtil {
    public static void logEvent(Context context, String category, String action, String label) {
        EventTracker.logEvent(context, category, action, label);
    }
}
