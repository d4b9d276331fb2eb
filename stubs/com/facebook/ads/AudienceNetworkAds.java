/*
 * STAND-IN for Facebook Audience Network's SDK entry (not served here): it records only that it
 * was initialised.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
