package com.weldalin.rythmapp.rhythm.particle.bean;

/** One emitter of a particle (assets/particle.json): its style key "p1".."p11", bitmap and count. */
public class ParticleData {

    private String particle;
    private String bitmap;
    private int count;

    public String getParticle() {
        return particle;
    }

    public String getBitmap() {
        return bitmap;
    }

    public int getCount() {
        return count;
    }
}
