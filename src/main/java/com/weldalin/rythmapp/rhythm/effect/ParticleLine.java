/*
 * A green bar turned upright, as long as the shorter side, sweeping left to right every 3.3
 * seconds at 0.6 opacity.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class ParticleLine extends Effect {

    public ParticleLine() {
        shape = RECT;
        color = 0xFF76FF03;
        rotation = 90f;
        scale = 5f;
        alpha = 0.6f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = (time * 0.3f) % 1f;
    }
}
