/*
 * STAND-IN for the ad module's remote switches of ad places, which can't be had here: every place
 * is off.
 */
package com.prirara.video.editor.effect.libads.admob;

public class AdConfig {

    public static boolean isEnabled(String key) {
        return false;
    }
}
