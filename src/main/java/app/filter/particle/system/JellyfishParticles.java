/*
 * Sets slow, long-lived particles and makes their size pulse.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Jellyfish drifting slowly upwards, pulsing in size.
 */
public class JellyfishParticles extends ParticleSystem {

    public JellyfishParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 5000f;
        perPoint = 1;
        speed = 0.08f;
        spread = 20f;
        sway = 0.02f;
        startSize = 80f;
        endSize = 80f;
    }

    @Override
    protected float sizeAt(float f, float r) {
        // sin(f * 6π) runs three cycles over the life, about 1667 ms each at 5000 ms. At f = 1/12
        // the size is 1.2 times the base.
        return super.sizeAt(f, r) * (1f + 0.2f * (float) Math.sin(f * 6 * Math.PI));
    }
}
