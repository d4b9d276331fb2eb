/*
 * A purple centred rectangle that turns a further quarter turn on each beat and grows by half the
 * loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class JumpRect extends Effect {

    public JumpRect() {
        shape = RECT;
        color = 0xFFE040FB;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        if (beat) {
            rotation = (rotation + 90f) % 360f;
        }
        scale = 1f + 0.5f * level;
    }
}
