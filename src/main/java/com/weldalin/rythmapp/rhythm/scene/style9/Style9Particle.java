/*
 * Each frame emits one sprite from (0.5, 0.5) in the direction of angle × 4 degrees, with length
 * 0.5 on a beat and 0.2 otherwise. It also sets that sprite's rotation to angle.
 */
package com.weldalin.rythmapp.rhythm.scene.style9;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Spiral: one sprite a frame leaves the centre along the turning angle. */
public class Style9Particle extends ParticleBase {

    public Style9Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        // For example, an angle of 45 gives 180 degrees: a negative x part and a y part of about
        // 0.
        double a = Math.toRadians(angle * 4);
        float speed = beat ? 0.5f : 0.2f;
        emit(0.5f, 0.5f, speed * (float) Math.cos(a), speed * (float) Math.sin(a), 2f).rotation = angle;
    }
}
