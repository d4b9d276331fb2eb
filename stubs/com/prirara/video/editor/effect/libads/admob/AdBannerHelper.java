/*
 * STAND-IN for the ad module's banner ads, which can't be had here: no banner loads or shows.
 */
package com.prirara.video.editor.effect.libads.admob;

import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class AdBannerHelper {

    private static final AdBannerHelper INSTANCE = new AdBannerHelper();

    private final MutableLiveData<Boolean> bannerLoadState = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> readyState = new MutableLiveData<>(false);

    public static AdBannerHelper getInstance() {
        return INSTANCE;
    }

    public boolean tryShowBannerAd(ViewGroup container, String adId) {
        return false;
    }

    public boolean showBannerAd(ViewGroup container, String adId, boolean force) {
        return false;
    }

    public LiveData<Boolean> getBannerLoadState() {
        return bannerLoadState;
    }

    public LiveData<Boolean> getReadyState() {
        return readyState;
    }
}
