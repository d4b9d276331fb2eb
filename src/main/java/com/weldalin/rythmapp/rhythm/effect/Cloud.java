/*
 * A pale circle drifting right across the top from x -0.1 to 1.1, wrapping every 24 seconds and
 * growing with loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Cloud extends Effect {

    public Cloud() {
        color = 0xFFECEFF1;
        y = 0.15f;
        alpha = 0.8f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = (time * 0.05f) % 1.2f - 0.1f;
        scale = 1.5f + 0.3f * level;
    }
}
