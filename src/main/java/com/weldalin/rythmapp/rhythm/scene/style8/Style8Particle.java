/*
 * Fills the dot list up to starCount at random points without motion, then sets every dot's alpha
 * each frame. The alpha is 1 on a beat; otherwise it is a sine of time and the dot's x, so dots at
 * different x twinkle out of step.
 */
package com.weldalin.rythmapp.rhythm.scene.style8;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Stars: a fixed number of twinkling sprites; a beat lights them all. */
public class Style8Particle extends ParticleBase {

    private final int starCount;

    public Style8Particle(Context context, Bitmap bitmap, int count) {
        super(context);
        this.bitmap = bitmap;
        // A count of zero or less falls back to 20.
        this.starCount = count > 0 ? count : 20;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        while (dots.size() < starCount) {
            emit(random.nextFloat(), random.nextFloat(), 0f, 0f, 0f);
        }
        for (Dot d : dots) {
            // Off-beat the value runs from 0 to 1 and is 0.5 where the sine is 0.
            d.alpha = beat ? 1f : 0.5f + 0.5f * (float) Math.sin(time * 4 + d.x * 20);
        }
    }
}
