/*
 * STAND-IN for the app's interstitial ad helper, which sits on the ad services that can't be had
 * here: it never shows an ad, so tryShow always answers false and the screen goes on.
 */
package com.weldalin.rythmapp.helper;

import android.app.Activity;

public class AdShower {

    public AdShower(boolean interstitial, boolean onBack) {
    }

    public boolean tryShow(Activity activity) {
        return false;
    }

    public boolean show(Activity activity) {
        return false;
    }
}
