package com.weldalin.rythmapp.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/** Usage events, logged to Flurry as a category with one action and its label. */
public class EventTracker {
    public static void logEvent(Context context, String category, String action, String label) {
        Map<String, String> params = new HashMap<>();
        params.put(action, label);
        FlurryAgent.logEvent(category, params);
    }
}
