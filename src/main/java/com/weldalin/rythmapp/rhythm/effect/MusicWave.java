/*
 * A blue band along the bottom, as wide as the shorter side, whose opacity goes from 0.3 to full
 * with loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class MusicWave extends Effect {

    public MusicWave() {
        shape = RECT;
        color = 0xFF40C4FF;
        y = 0.95f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 5f;
        alpha = 0.3f + 0.7f * Math.min(1f, level);
    }
}
