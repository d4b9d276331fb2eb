/*
 * A grey circle crossing the bottom once every 10 seconds, lifting by 0.05 of the height on a
 * beat.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Elephant extends Effect {

    public Elephant() {
        color = 0xFF9E9E9E;
        y = 0.85f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        x = (time * 0.1f) % 1f;
        y = 0.85f - 0.05f * pulse;
    }
}
