package com.weldalin.rythmapp.rhythm.particle.bean;

import java.util.List;

/** A group of the particle strip (assets/particle.json, a top-level array). */
public class ParticleGroup {

    private String name;
    private String icon;
    private List<Particle> component;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<Particle> getComponent() {
        return component;
    }
}
