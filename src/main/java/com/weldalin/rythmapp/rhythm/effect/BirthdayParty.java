/*
 * The word "Party", whose hue goes round the colour wheel every 6 seconds and which swells by half
 * on each beat as pulse decays.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class BirthdayParty extends Effect {

    public BirthdayParty() {
        shape = TEXT;
        text = "Party";
        y = 0.2f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        color = android.graphics.Color.HSVToColor(new float[]{(time * 60f) % 360f, 0.8f, 1f});
        scale = 1f + 0.5f * pulse;
    }
}
