/*
 * A heart rising from the bottom to the top every 5 seconds, swaying 0.1 either side of the
 * centre.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class HeartTwo extends Effect {

    public HeartTwo() {
        shape = TEXT;
        text = "\u2665";
        color = 0xFFF06292;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        y = 1f - (time * 0.2f) % 1f;
        x = 0.5f + 0.1f * (float) Math.sin(time * 4);
    }
}
