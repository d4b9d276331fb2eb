/*
 * Keeps at most three times count() flakes. Each update has a 20% chance of adding one at a random
 * x on the top edge with 10 seconds of life. A beat sets every flake's fall to 0.4 per second;
 * after that it eases by 5% per update down to 0.1. A sine offset by each flake's size sways it
 * sideways.
 */
package com.weldalin.rythmapp.rhythm.scene.style2;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Snow: a steady fall from the top; a beat speeds it up. */
public class Style2Particle extends ParticleBase {

    public Style2Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        if (dots.size() < count() * 3 && random.nextFloat() < 0.2f) {
            emit(random.nextFloat(), 0f, 0f, 0.1f, 10f);
        }
        for (Dot d : dots) {
            d.vy = beat ? 0.4f : Math.max(0.1f, d.vy * 0.95f);
            d.x += 0.002f * (float) Math.sin(time + d.size * 100);
        }
    }
}
