/*
 * Sets the inherited particle values for snowflakes.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Snowflakes falling slowly with a light drift.
 */
public class SnowParticles extends ParticleSystem {

    public SnowParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 4000f;
        // The default 80 ms gap starts a point's three flakes at 0, 80 and 160 ms, each within 60
        // degrees of straight down.
        perPoint = 3;
        speed = 0.05f;
        angle = 270f;
        spread = 60f;
        gravity = 0.05f;
        sway = 0.03f;
        startSize = 20f;
        endSize = 16f;
    }
}
