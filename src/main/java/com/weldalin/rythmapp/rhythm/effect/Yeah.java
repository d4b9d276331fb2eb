/*
 * The word "Yeah!", which doubles in size and tilts 10 degrees anticlockwise on a beat, then
 * settles back as pulse decays.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class Yeah extends Effect {

    public Yeah() {
        shape = TEXT;
        text = "Yeah!";
        color = 0xFFFF5722;
        y = 0.3f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 1f + pulse;
        rotation = -10f * pulse;
    }
}
