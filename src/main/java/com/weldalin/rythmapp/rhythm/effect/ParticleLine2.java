/*
 * A pink horizontal bar as wide as the shorter side, sweeping from top to bottom every 3.3
 * seconds.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class ParticleLine2 extends Effect {

    public ParticleLine2() {
        shape = RECT;
        color = 0xFFFF4081;
        scale = 5f;
        alpha = 0.6f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        y = (time * 0.3f) % 1f;
    }
}
