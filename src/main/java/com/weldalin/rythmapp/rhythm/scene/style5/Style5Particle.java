/*
 * Tops the dot list up to count() and, every frame, places each dot on a circle round (0.5, 0.5),
 * evenly spaced and turned by angle degrees; the radius is 0.4 on a beat frame and 0.25 otherwise.
 */
package com.weldalin.rythmapp.rhythm.scene.style5;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Orbit: a ring of sprites turns round the centre; a beat widens it. */
public class Style5Particle extends ParticleBase {

    public Style5Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        // This loop only adds dots, so it never brings the list below count().
        while (dots.size() < count()) {
            emit(0.5f, 0.5f, 0f, 0f, 0f);
        }
        float radius = beat ? 0.4f : 0.25f;
        for (int i = 0; i < dots.size(); i++) {
            // For example, with 4 dots and an angle of 90, dot 1 sits at 90 + 90 = 180 degrees,
            // which is (0.25, 0.5) off-beat.
            double a = Math.toRadians(angle) + 2 * Math.PI * i / dots.size();
            dots.get(i).x = 0.5f + radius * (float) Math.cos(a);
            dots.get(i).y = 0.5f + radius * (float) Math.sin(a);
        }
    }
}
