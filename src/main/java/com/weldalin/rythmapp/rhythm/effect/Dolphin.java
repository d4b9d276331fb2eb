/*
 * A blue circle leaping left to right every 5 seconds along an arc that peaks at y 0.5 mid-screen.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Dolphin extends Effect {

    public Dolphin() {
        color = 0xFF2196F3;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = (time * 0.2f) % 1f;
        y = 0.8f - 0.3f * (float) Math.sin(Math.PI * x);
        rotation = 180f * x - 90f;
    }
}
