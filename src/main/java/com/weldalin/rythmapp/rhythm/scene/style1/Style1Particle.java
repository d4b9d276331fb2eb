/*
 * On a beat it emits count() sprites (8 when the data gives none) at x 0.5 on the bottom edge.
 * Each climbs 0.5 to 1.0 of the height per second, with a sideways speed within ±0.2 of the width
 * per second, and fades out over its 2-second life.
 */
package com.weldalin.rythmapp.rhythm.scene.style1;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Fountain: on a beat a jet of sprites leaves the bottom centre upwards. */
public class Style1Particle extends ParticleBase {

    public Style1Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        if (beat) {
            for (int i = 0; i < count(); i++) {
                emit(0.5f, 1f, (random.nextFloat() - 0.5f) * 0.4f, -0.5f - 0.5f * random.nextFloat(), 2f);
            }
        }
    }
}
