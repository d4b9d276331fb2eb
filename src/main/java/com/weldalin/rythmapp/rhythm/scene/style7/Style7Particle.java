/*
 * On a beat, picks one random point with x in 0.2..0.8 and y in 0.2..0.6. It emits count() sprites
 * there, each in its own random direction of length 0.3, with 0.1 added to its y part.
 */
package com.weldalin.rythmapp.rhythm.scene.style7;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Firework: each beat bursts at a random place. */
public class Style7Particle extends ParticleBase {

    public Style7Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        if (beat) {
            float cx = 0.2f + 0.6f * random.nextFloat(), cy = 0.2f + 0.4f * random.nextFloat();
            for (int i = 0; i < count(); i++) {
                double a = 2 * Math.PI * random.nextFloat();
                emit(cx, cy, 0.3f * (float) Math.cos(a), 0.3f * (float) Math.sin(a) + 0.1f, 1f);
            }
        }
    }
}
