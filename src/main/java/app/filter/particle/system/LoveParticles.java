/*
 * Sets the inherited particle values for slowly falling hearts.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Hearts falling gently and swaying.
 */
public class LoveParticles extends ParticleSystem {

    public LoveParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 3000f;
        speed = 0.1f;
        // 270 degrees points down, and gravity 0.1 adds 0.45 clip units of fall by the end of the
        // 3 s life.
        angle = 270f;
        spread = 20f;
        gravity = 0.1f;
        sway = 0.04f;
        startSize = 45f;
        endSize = 45f;
    }
}
