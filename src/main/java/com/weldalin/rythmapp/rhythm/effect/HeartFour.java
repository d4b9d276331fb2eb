/*
 * A large centred heart: size 2 plus loudness at 0.6 opacity, with a beat adding 2 to its size and
 * full opacity.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class HeartFour extends Effect {

    public HeartFour() {
        shape = TEXT;
        text = "\u2665";
        color = 0xFFFF1744;
        y = 0.5f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 2f + level + 2f * pulse;
        alpha = 0.6f + 0.4f * pulse;
    }
}
