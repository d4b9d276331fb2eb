package com.weldalin.rythmapp.rhythm.audio;

import android.view.Surface;

/** An encoder fed through an input surface, writing into a muxer. */
public class EncoderBase {

    protected final Muxer muxer;
    protected Surface inputSurface;

    public EncoderBase(Muxer muxer) {
        this.muxer = muxer;
    }

    public void setSurface(Surface surface) {
        this.inputSurface = surface;
    }

    public void stop() {
        if (muxer != null) {
            muxer.stop();
        }
    }
}
