package com.weldalin.rythmapp.rhythm.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder whose output a thread of its own drains into the
 * muxer. The thread waits on lock; startRecording starts it, signal asks for a drain and
 * stopRecording ends the stream.
 */
public abstract class Encoder implements Runnable {

    protected final MuxerBase muxer;
    protected final EncoderListener listener;
    protected final RecordMode recordMode;
    protected final Object lock = new Object();
    protected MediaCodec encoder;
    protected MediaFormat outputFormat;
    protected int trackIndex = -1;
    protected boolean endOfStream;
    protected boolean started;
    protected boolean finishing;
    protected boolean formatSet;
    protected volatile boolean stopRequested;
    protected volatile boolean recording;
    protected volatile boolean recordError;
    protected long startTimeUs;
    /** 0 until startRecording. */
    protected int state;
    private int drainRequests;
    private long lastPresentationTimeUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public Encoder(MuxerBase muxer, EncoderListener listener, RecordMode recordMode) {
        this.muxer = muxer;
        this.listener = listener;
        this.recordMode = recordMode;
        muxer.addEncoder(this);
    }

    /** Starts this encoder's thread and returns once it runs. */
    protected void init() {
        synchronized (lock) {
            new Thread(this, getClass().getSimpleName()).start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected abstract void prepare();

    public boolean isStarted() {
        return started;
    }

    protected void startRecording() {
        synchronized (lock) {
            state = 1;
            recording = true;
            stopRequested = false;
            startTimeUs = System.nanoTime() / 1000L;
            lock.notifyAll();
        }
    }

    /** Ends the stream; true once nothing more is to be waited for. */
    public boolean stopRecording(boolean now) {
        synchronized (lock) {
            if (stopRequested) {
                return true;
            }
            stopRequested = true;
            lock.notifyAll();
        }
        return true;
    }

    /** Asks the muxer's release: stops recording (now, when ok is true). */
    public boolean release(boolean ok) {
        return stopRecording(ok);
    }

    public void stop() {
        stopRecording(true);
    }

    /** Asks the thread to drain the encoder's output. */
    void signal() {
        synchronized (lock) {
            if (!recording || stopRequested) {
                return;
            }
            drainRequests++;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            stopRequested = false;
            drainRequests = 0;
            lock.notifyAll();
        }
        while (true) {
            boolean stop;
            boolean drain;
            synchronized (lock) {
                stop = stopRequested;
                drain = drainRequests > 0;
                if (drain) {
                    drainRequests--;
                }
                if (!stop && !drain) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            if (stop) {
                finishEncoding();
                release();
                break;
            }
            drain();
        }
        synchronized (lock) {
            stopRequested = true;
            recording = false;
        }
    }

    /** Ends the input stream and drains what the encoder still holds. */
    void finishEncoding() {
        finishing = true;
        drain();
        signalEndOfStream();
        drain();
    }

    protected void signalEndOfStream() {
        encode(null, 0, getPresentationTimeUs());
    }

    /** Queues len bytes of buffer at ptsUs; a null buffer ends the stream. */
    void encode(ByteBuffer buffer, int len, long ptsUs) {
        if (encoder == null || endOfStream) {
            return;
        }
        int index = encoder.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        if (buffer == null || len <= 0) {
            endOfStream = true;
            encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            input.put(buffer);
            encoder.queueInputBuffer(index, 0, len, ptsUs, 0);
        }
    }

    /** Writes the encoder's ready output to the muxer, adding the track on the format change. */
    protected void drain() {
        if (encoder == null) {
            return;
        }
        for (int tries = 0; tries < (endOfStream ? 100 : 5); ) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = encoder.getOutputFormat();
                trackIndex = muxer.addTrack(outputFormat);
                started = true;
                if (!muxer.onEncoderStarted()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && started) {
                    muxer.writeSampleData(trackIndex, encoder.getOutputBuffer(index), bufferInfo);
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Microseconds since startRecording, never less than the last written sample's. */
    long getPresentationTimeUs() {
        long now = System.nanoTime() / 1000L - startTimeUs;
        return Math.max(now, lastPresentationTimeUs);
    }

    /** Releases the codec and tells the muxer this track has ended. */
    protected void release() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "release", e);
        }
        if (started) {
            started = false;
            muxer.onEncoderStopped();
        }
    }
}
