/*
 * A cyan bar at the bottom sized 0.3 plus twice the loudness, so it jumps with the music.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class JumpLine extends Effect {

    public JumpLine() {
        shape = RECT;
        color = 0xFF00E5FF;
        y = 0.9f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 0.3f + 2f * level;
        rotation = 0f;
    }
}
