/*
 * STAND-IN for Google Mobile Ads' SDK entry (play-services-ads is not served here): initialising
 * it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
