/*
 * A note character at the right bouncing up to 0.1 with |sin 3t| and lifting a further 0.1 on each
 * beat.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Music extends Effect {

    public Music() {
        shape = TEXT;
        text = "\u266A";
        color = 0xFFFFEB3B;
        x = 0.8f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        y = 0.8f - 0.1f * Math.abs((float) Math.sin(time * 3)) - 0.1f * pulse;
    }
}
