package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Kisses left where the finger goes, swelling as they fade.
 */
public class LipsParticles extends ParticleSystem {

    public LipsParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 1500f;
        perPoint = 1;
        speed = 0f;
        startSize = 40f;
        endSize = 100f;
    }
}
