/*
 * Keeps the default life and gap, and makes each star blink.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Stars staying near the stroke and twinkling.
 */
public class StarParticles extends ParticleSystem {

    public StarParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        perPoint = 3;
        speed = 0.05f;
        spread = 180f;
        startSize = 36f;
        endSize = 36f;
    }

    @Override
    protected float alphaAt(float f, float r) {
        // |sin((4f + r)π)| peaks four times per life and is 0 at f = 0.5 when r = 0. r shifts the
        // blinks of each star.
        return super.alphaAt(f, r) * Math.abs((float) Math.sin((f * 4 + r) * Math.PI));
    }
}
