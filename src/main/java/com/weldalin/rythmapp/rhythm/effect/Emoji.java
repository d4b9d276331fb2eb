/*
 * A smiley character near the top, rocking ±20 degrees about every 6.3 seconds, its size 1 plus
 * the loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Emoji extends Effect {

    public Emoji() {
        shape = TEXT;
        text = "\u263A";
        color = 0xFFFFC107;
        y = 0.25f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        rotation = 20f * (float) Math.sin(time);
        scale = 1f + level;
    }
}
