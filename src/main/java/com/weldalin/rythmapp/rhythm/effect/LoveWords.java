/*
 * The word "Love" near the top, fading between 0 and full opacity with the sine of the time, about
 * every 6.3 seconds.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class LoveWords extends Effect {

    public LoveWords() {
        shape = TEXT;
        text = "Love";
        color = 0xFFFF80AB;
        y = 0.2f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        alpha = ((float) Math.sin(time) + 1f) / 2f;
    }
}
