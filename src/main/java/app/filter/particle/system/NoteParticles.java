/*
 * Sets the inherited particle values for floating notes.
 */
package app.filter.particle.system;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * Music notes floating up to the right, bobbing.
 */
public class NoteParticles extends ParticleSystem {

    public NoteParticles(Context context, int maxParticles, MagicBean magicBean) {
        super(context, maxParticles, magicBean);
        lifeMs = 2500f;
        perPoint = 1;
        speed = 0.25f;
        // 70 degrees is 20 degrees right of straight up. Sway 0.05 gives two and a half wobbles in
        // a 2.5 s life.
        angle = 70f;
        spread = 15f;
        sway = 0.05f;
        startSize = 50f;
        endSize = 50f;
    }
}
