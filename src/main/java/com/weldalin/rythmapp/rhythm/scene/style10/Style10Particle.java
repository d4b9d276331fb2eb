/*
 * Each update makes 1 to 4 tries, 1 plus three times the loudness truncated, so level 1 gives 4.
 * Each try has a 30% chance to start a sprite on the top edge at x 0..1.2. The sprite moves left
 * 0.2 and down 0.8 per second, tilted 15 degrees, and lives 1.5 seconds.
 */
package com.weldalin.rythmapp.rhythm.scene.style10;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldalin.rythmapp.rhythm.scene.ParticleBase;

/** Rain: sprites fall slanting; louder music makes it denser. */
public class Style10Particle extends ParticleBase {

    public Style10Particle(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onUpdate(float time, float angle, float alpha, boolean beat) {
        for (int i = 0; i < 1 + (int) (alpha * 3); i++) {
            if (random.nextFloat() < 0.3f) {
                emit(random.nextFloat() * 1.2f, 0f, -0.2f, 0.8f, 1.5f).rotation = 15f;
            }
        }
    }
}
