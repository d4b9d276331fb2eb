/*
 * A stroked outline round the whole frame whose hue cycles every 4 seconds and whose opacity rises
 * from 0.4 to full with loudness.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class GradientFrame extends Effect {

    public GradientFrame() {
        shape = FRAME;
        scale = 1f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        color = android.graphics.Color.HSVToColor(new float[]{(time * 90f) % 360f, 1f, 1f});
        alpha = 0.4f + 0.6f * Math.min(1f, level);
    }
}
