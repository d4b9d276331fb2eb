package com.weldalin.rythmapp.rhythm.audio;

/** Told when an encoder's codec is configured and started. */
public interface EncoderListener {

    void onPrepared(Encoder encoder);
}
