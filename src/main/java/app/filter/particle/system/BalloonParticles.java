package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Balloons rising slowly one at a time, swaying on their strings.
 */
public class BalloonParticles extends ParticleSystem {

    public BalloonParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 4000f;
        perPoint = 1;
        speed = 0.25f;
        spread = 10f;
        sway = 0.05f;
        startSize = 90f;
        endSize = 90f;
    }
}
