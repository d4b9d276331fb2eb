/*
 * STAND-IN for the ad module's banner manager of the slideshow picker, which can't be had here:
 * it initialises, but no ad loads or shows.
 */
package com.prirara.video.editor.effect.libads.admob;

import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private final MutableLiveData<Boolean> initState = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> adLoadState = new MutableLiveData<>(false);

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public LiveData<Boolean> getInitState() {
        return initState;
    }

    public LiveData<Boolean> getAdLoadState() {
        return adLoadState;
    }

    public boolean showAd(ViewGroup container, String adId) {
        return false;
    }

    public boolean showLoadedAd(ViewGroup container, String adId, boolean force) {
        return false;
    }
}
