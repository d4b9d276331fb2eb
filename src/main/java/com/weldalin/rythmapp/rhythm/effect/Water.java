/*
 * A centred blue ring that grows from size 1 to 5 while fading out every 2 seconds, a beat adding
 * one unit.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Water extends Effect {

    public Water() {
        shape = RING;
        color = 0xFF4FC3F7;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        float phase = (time % 2f) / 2f;
        scale = 1f + 4f * phase + pulse;
        alpha = 1f - phase;
    }
}
