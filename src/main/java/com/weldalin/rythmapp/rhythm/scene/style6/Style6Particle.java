/*
 * Each frame may emit one sprite at x = 0 and a random y, with an x part between 0.3 and 0.6 and
 * no y part. The chance is 0.05 + 0.3 × alpha, which gives 0.35 at alpha 1.
 */
package com.weldalin.rythmapp.rhythm.scene.style6;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Sweep: sprites cross from the left edge; louder music sends more. */
public class Style6Particle extends ParticleBase {

    public Style6Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        if (random.nextFloat() < 0.05f + 0.3f * alpha) {
            emit(0f, random.nextFloat(), 0.3f + 0.3f * random.nextFloat(), 0f, 4f);
        }
    }
}
