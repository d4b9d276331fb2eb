/*
 * Sets the inherited particle values for firework sparks.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Firework sparks bursting out, falling under gravity and burning down.
 */
public class NewYearParticles extends ParticleSystem {

    public NewYearParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 1600f;
        perPoint = 8;
        // Eight particles 10 ms apart all leave within 70 ms. Gravity then pulls each one 0.64
        // clip units down over 1.6 s.
        emitGapMs = 10f;
        speed = 0.6f;
        spread = 180f;
        gravity = 0.5f;
        startSize = 24f;
        endSize = 8f;
    }
}
