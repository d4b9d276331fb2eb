package com.weldalin.rythmapp.rhythm.particle.bean;

import java.util.List;

/**
 * An entry of the effect panel (assets/cps.json): its icon, an asset path, and the emitters that
 * replace the current look's ones (Particle.replace).
 */
public class Components {

    private String icon;
    private String name;
    private List<ParticleData> particles;

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public List<ParticleData> getParticles() {
        return particles;
    }
}
