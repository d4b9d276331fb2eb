/*
 * A pink heart circling the centre at 0.3 of each side, one turn about every 4.2 seconds (1.5
 * rad/s).
 */
package com.weldalin.rythmapp.rhythm.effect;

public class HeartFive extends Effect {

    public HeartFive() {
        shape = TEXT;
        text = "\u2665";
        color = 0xFFE91E63;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        double a = time * 1.5;
        x = 0.5f + 0.3f * (float) Math.cos(a);
        y = 0.5f + 0.3f * (float) Math.sin(a);
    }
}
