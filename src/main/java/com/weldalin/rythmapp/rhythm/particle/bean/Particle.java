package com.weldalin.rythmapp.rhythm.particle.bean;

import java.util.List;

/**
 * A rhythm look (assets/particle.json): its name, the name of its particles, the effect's style
 * key (EffectFactory.createEffect), its emitters and its icon.
 */
public class Particle {

    private String name;
    private String particleName;
    private String effect;
    private String icon;
    private List<ParticleData> particles;

    public String getName() {
        return name;
    }

    public String getParticleName() {
        return particleName;
    }

    public String getEffect() {
        return effect;
    }

    public String getIcon() {
        return icon;
    }

    public List<ParticleData> getParticles() {
        return particles;
    }

    /** A copy of this look whose emitters are the components' ones. */
    public Particle replace(Components components) {
        Particle copy = new Particle();
        copy.name = name;
        copy.effect = effect;
        copy.icon = icon;
        copy.particleName = components.getName();
        copy.particles = components.getParticles();
        return copy;
    }
}
