package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Hearts flying off up and to the right, growing a little.
 */
public class FlyHeartParticles extends ParticleSystem {

    public FlyHeartParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 2500f;
        speed = 0.35f;
        angle = 60f;
        spread = 25f;
        sway = 0.02f;
        startSize = 40f;
        endSize = 60f;
    }
}
