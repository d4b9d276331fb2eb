/*
 * STAND-IN for the app's ad module (interstitial and native ads), which can't be had here. It
 * loads and shows no ad: every state it reports is "not loaded / not ready".
 */
package com.prirara.video.editor.effect.libads;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private final MutableLiveData<Boolean> nativeLoadState = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> readyState = new MutableLiveData<>(false);

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
    }

    public void preload() {
    }

    public void setInterstitialEnabled(boolean enabled) {
    }

    public void setBannerEnabled(boolean enabled) {
    }

    public void setAutoLoad(boolean autoLoad) {
    }

    public void showPending() {
    }

    public LiveData<Boolean> getNativeLoadState() {
        return nativeLoadState;
    }

    public LiveData<Boolean> getReadyState() {
        return readyState;
    }
}
