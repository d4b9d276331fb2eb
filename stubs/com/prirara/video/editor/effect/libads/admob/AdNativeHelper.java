/*
 * STAND-IN for the ad module's native ads, which can't be had here: no ad is shown.
 */
package com.prirara.video.editor.effect.libads.admob;

import android.view.ViewGroup;

public class AdNativeHelper {

    private static final AdNativeHelper INSTANCE = new AdNativeHelper();

    public static AdNativeHelper getInstance() {
        return INSTANCE;
    }

    public boolean tryShowNativeAd(ViewGroup container, String adId) {
        return false;
    }

    public boolean showNativeAd(ViewGroup container, String adId, boolean force) {
        return false;
    }
}
