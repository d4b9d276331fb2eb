/*
 * Sets the inherited particle values for flames and changes no drawing method.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Flames rushing upwards, speeding up and shrinking, short-lived.
 */
public class FireParticles extends ParticleSystem {

    public FireParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 800f;
        perPoint = 4;
        emitGapMs = 40f;
        speed = 0.5f;
        spread = 15f;
        // Negative gravity speeds particles upwards: after 0.8 s they rise 0.5 * 0.3 * 0.64 =
        // 0.096 clip units more.
        gravity = -0.3f;
        startSize = 60f;
        endSize = 10f;
    }
}
