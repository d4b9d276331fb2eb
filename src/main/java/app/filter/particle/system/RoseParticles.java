/*
 * Sets the inherited particle values for falling petals.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Rose petals falling and swinging widely.
 */
public class RoseParticles extends ParticleSystem {

    public RoseParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 3500f;
        speed = 0.05f;
        angle = 270f;
        spread = 30f;
        gravity = 0.15f;
        // Each petal swings up to 0.08 clip units either side once a second, about three and a
        // half times per 3.5 s life.
        sway = 0.08f;
        startSize = 40f;
        endSize = 40f;
    }
}
