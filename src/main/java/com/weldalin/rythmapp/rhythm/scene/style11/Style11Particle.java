/*
 * Tops the emitter up to count() sprites with life 0, which the base never removes or fades. Each
 * update then places sprite i at angle 2πi/n on the curve x = 16sin³t, y = 13cos t − 5cos 2t −
 * 2cos 3t − cos 4t, scaled by s.
 */
package com.weldalin.rythmapp.rhythm.scene.style11;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Heart: sprites sit on a heart outline that swells on a beat. */
public class Style11Particle extends ParticleBase {

    public Style11Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        while (dots.size() < count()) {
            emit(0.5f, 0.5f, 0f, 0f, 0f);
        }
        // The scale is 0.03 only on a beat update and 0.02 otherwise, so the heart is 1.5 times
        // larger for one update. At 0.02 it spans x 0.5 ± 0.32.
        float s = beat ? 0.03f : 0.02f;
        for (int i = 0; i < dots.size(); i++) {
            double t = 2 * Math.PI * i / dots.size();
            dots.get(i).x = 0.5f + s * 16 * (float) Math.pow(Math.sin(t), 3);
            dots.get(i).y = 0.45f - s * (float) (13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t));
        }
    }
}
