/*
 * Sets the inherited particle values for fine dust.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Fine dust trailing the stroke, sinking and fading fast.
 */
public class StardustParticles extends ParticleSystem {

    public StardustParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 700f;
        perPoint = 4;
        emitGapMs = 30f;
        speed = 0.12f;
        spread = 180f;
        // Gravity 0.2 pulls a grain only 0.5 * 0.2 * 0.7² = 0.049 clip units down in its 700 ms.
        gravity = 0.2f;
        startSize = 12f;
        endSize = 4f;
    }
}
