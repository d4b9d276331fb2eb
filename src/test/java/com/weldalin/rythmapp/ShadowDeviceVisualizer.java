package com.weldalin.rythmapp;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Host correction, registered for every test in robolectric.properties: Robolectric's Visualizer
 * leaves the static capture limits native, so they answer null and 0; here they answer as a
 * device's does. Everything else is Robolectric's own.
 */
@Implements(value = Visualizer.class, isInAndroidSdk = false)
public class ShadowDeviceVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
