/*
 * A pale yellow circle swinging 0.2 either side of the top centre, brightening from 0.5 to full
 * with loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Lamp extends Effect {

    public Lamp() {
        color = 0xFFFFF59D;
        y = 0.1f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = 0.5f + 0.2f * (float) Math.sin(time * 2);
        alpha = 0.5f + 0.5f * Math.min(1f, level);
    }
}
