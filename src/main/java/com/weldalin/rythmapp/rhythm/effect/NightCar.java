/*
 * A small yellow bar crossing the bottom that moves 0.005 plus 0.02 times the loudness per update
 * and wraps at the right edge.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class NightCar extends Effect {

    public NightCar() {
        shape = RECT;
        color = 0xFFFFD54F;
        y = 0.9f;
        scale = 0.6f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = (x + 0.005f + 0.02f * level) % 1f;
    }
}
