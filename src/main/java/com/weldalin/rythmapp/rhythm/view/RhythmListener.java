package com.weldalin.rythmapp.rhythm.view;

import com.weldalin.rythmapp.rhythm.particle.bean.Particle;

/** Told by the particle strip: a look was picked, a group was opened or closed. */
public interface RhythmListener {

    void onParticleChanged(Particle particle);

    void showOptions();

    void hideOptions();
}
