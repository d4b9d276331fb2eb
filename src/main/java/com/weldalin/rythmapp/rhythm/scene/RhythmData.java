package com.weldalin.rythmapp.rhythm.scene;

import android.graphics.Canvas;

import com.weldalin.rythmapp.rhythm.effect.Effect;

import java.util.ArrayList;
import java.util.List;

/**
 * What the renderer draws over the photo: the look's effect and emitters, and the music's state.
 * A beat is a loudness well above the recent average; it is handed to the next update.
 */
public class RhythmData {

    private final Effect effect;
    private final List<ParticleBase> particles;
    private volatile float level;
    private volatile boolean beat;
    private final Object beatLock = new Object();
    private float average;

    public RhythmData(Effect effect, List<ParticleBase> particles) {
        this.effect = effect;
        this.particles = particles != null ? particles : new ArrayList<ParticleBase>();
    }

    /** Loudness from the music player, about 0..1.4. */
    public void onVolume(float volume) {
        level = volume;
        if (volume > 0.1f && volume > average * 1.4f) {
            synchronized (beatLock) {
                beat = true;
            }
        }
        average = average * 0.9f + volume * 0.1f;
    }

    public synchronized void update(float time) {
        boolean hit;
        synchronized (beatLock) {
            hit = beat;
            beat = false;
        }
        float lvl = level;
        if (effect != null) {
            effect.update(time, lvl, hit);
        }
        for (ParticleBase p : particles) {
            p.update(time, (time * 90f) % 360f, Math.min(1f, lvl), hit);
        }
    }

    public synchronized void draw(Canvas canvas, int width, int height) {
        for (ParticleBase p : particles) {
            p.draw(canvas, width, height);
        }
        if (effect != null) {
            effect.draw(canvas, width, height);
        }
    }
}
