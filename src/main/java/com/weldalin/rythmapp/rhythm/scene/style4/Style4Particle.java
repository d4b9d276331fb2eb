/*
 * Each frame emits at most one sprite, at a random x and y = 1 with a y part of -0.15, then grows
 * the size of every dot in the list by 0.0005 × alpha.
 */
package com.weldalin.rythmapp.rhythm.scene.style4;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Bubbles: sprites rise from the bottom, growing with the music. */
public class Style4Particle extends ParticleBase {

    public Style4Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        // The chance of an emit is 0.1 at alpha 0 and 0.4 at alpha 1.
        if (random.nextFloat() < 0.1f + 0.3f * alpha) {
            emit(random.nextFloat(), 1f, 0f, -0.15f, 6f);
        }
        for (Dot d : dots) {
            d.size += 0.0005f * alpha;
        }
    }
}
