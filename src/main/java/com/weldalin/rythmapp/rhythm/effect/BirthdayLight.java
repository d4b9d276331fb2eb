/*
 * A small yellow circle near the top, fully shown on a beat or while sin(6t) is positive,
 * otherwise at 0.3 opacity.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class BirthdayLight extends Effect {

    public BirthdayLight() {
        color = 0xFFFFEB3B;
        y = 0.1f;
        scale = 0.4f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        alpha = beat || Math.sin(time * 6) > 0 ? 1f : 0.3f;
    }
}
