/*
 * STAND-IN for the ad module's tracker of ad screens, which can't be had here. No ad screen ever
 * opens, so the listener is never called.
 */
package com.prirara.video.editor.effect.libads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AdActivityTracker {

    private static final AdActivityTracker INSTANCE = new AdActivityTracker();

    public static void init(Application application) {
    }

    public static AdActivityTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
    }

    public interface Listener {
        void onComplete();

        void onActivity(Activity activity);
    }
}
