/*
 * A dark red heart reaching size 3 on a beat; the squared pulse shrinks its extra size by 0.81
 * each update.
 */
package com.weldalin.rythmapp.rhythm.effect;

public class HeatOne extends Effect {

    public HeatOne() {
        shape = TEXT;
        text = "\u2665";
        color = 0xFFD50000;
        y = 0.6f;
    }

    @Override
    protected void onUpdate(float time, float level, boolean beat) {
        scale = 1f + 2f * pulse * pulse;
    }
}
