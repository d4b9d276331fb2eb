/*
 * STAND-IN for the ad module's interstitial ads, which can't be had here: no ad is shown.
 */
package com.prirara.video.editor.effect.libads.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdmobManager {

    private static final AdmobManager INSTANCE = new AdmobManager();

    public static AdmobManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false: no ad was shown, so the listener is never called.
     */
    public boolean showInterstitial(Activity activity, AdListener listener, String adId) {
        return false;
    }
}
