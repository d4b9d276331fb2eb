package com.weldalin.rythmapp.rhythm.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Joins the video and the audio encoder into one file: it starts once every added encoder has
 * started, and stops when the last active one stops. Encoders wait on it as a monitor.
 */
public abstract class MuxerBase {

    protected Encoder videoEncoder;
    protected Encoder audioEncoder;
    protected int encoderCount;
    protected int activeEncoderCount;
    protected boolean started;

    abstract void addEncoder(Encoder encoder);

    abstract int addTrack(MediaFormat format);

    public abstract boolean isStarted();

    public abstract void prepare();

    abstract void removeEncoder();

    abstract boolean onEncoderStarted();

    public abstract void stop();

    abstract boolean onEncoderStopped();

    public abstract boolean release(boolean ok);

    abstract void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);

    /** True once the muxer is started, so samples can be written. */
    public synchronized boolean isReady() {
        return started;
    }
}
