/*
 * A green ring near the top that widens with twice the loudness, adds one unit on a beat and dims
 * to 0.6 then.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Radio extends Effect {

    public Radio() {
        shape = RING;
        color = 0xFF8BC34A;
        y = 0.3f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 1f + 2f * level + pulse;
        alpha = 1f - 0.4f * pulse;
    }
}
