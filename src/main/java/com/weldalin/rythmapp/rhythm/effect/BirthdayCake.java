/*
 * A wide pink bar near the bottom whose size grows with loudness: 1.5 when silent, 1.8 at level 1.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class BirthdayCake extends Effect {

    public BirthdayCake() {
        shape = RECT;
        color = 0xFFF48FB1;
        y = 0.85f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 1.5f + 0.3f * level;
    }
}
