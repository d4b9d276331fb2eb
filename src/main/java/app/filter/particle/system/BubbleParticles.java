package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Bubbles drifting up and growing, then popping at once at the end of their life.
 */
public class BubbleParticles extends ParticleSystem {

    public BubbleParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 3000f;
        speed = 0.2f;
        spread = 40f;
        sway = 0.03f;
        startSize = 30f;
        endSize = 70f;
    }

    @Override
    protected float alphaAt(float f, float r) {
        return f < 0.9f ? 0.8f : 0f;
    }
}
