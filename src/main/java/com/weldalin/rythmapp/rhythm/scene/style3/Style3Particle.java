/*
 * On a beat, emits count() sprites with (0.5, 0.5) as their first two arguments and x and y parts
 * of length 0.4 whose directions are spread evenly round a circle; frames without a beat add
 * nothing.
 */
package com.weldalin.rythmapp.rhythm.scene.style3;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Burst: on a beat sprites fly out of the centre in all directions. */
public class Style3Particle extends ParticleBase {

    public Style3Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        if (beat) {
            int n = count();
            for (int i = 0; i < n; i++) {
                // The step is 2π/n. With n = 4 the directions are 0, 90, 180 and 270 degrees,
                // giving x and y parts of (0.4, 0), (0, 0.4), (-0.4, 0) and (0, -0.4).
                double a = 2 * Math.PI * i / n;
                emit(0.5f, 0.5f, 0.4f * (float) Math.cos(a), 0.4f * (float) Math.sin(a), 1.5f);
            }
        }
    }
}
