/*
 * A red heart below the centre, sized 1 plus half the loudness, jumping one extra unit on each
 * beat.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Heart extends Effect {

    public Heart() {
        shape = TEXT;
        text = "\u2665";
        color = 0xFFFF3B5C;
        y = 0.7f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 1f + 0.5f * level + pulse;
    }
}
