/*
 * Sets the inherited particle values for hearts and changes no drawing method.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Hearts bursting out in every direction and shrinking.
 */
public class HeartParticles extends ParticleSystem {

    public HeartParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 1200f;
        perPoint = 5;
        emitGapMs = 20f;
        speed = 0.4f;
        // Spread 180 around angle 90 gives directions from -90 to 270 degrees, that is, every way
        // out.
        spread = 180f;
        startSize = 40f;
        endSize = 20f;
    }
}
