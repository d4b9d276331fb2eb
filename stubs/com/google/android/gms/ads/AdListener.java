/*
 * STAND-IN for Google Mobile Ads' AdListener (play-services-ads is not served here). Only the
 * callback the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
