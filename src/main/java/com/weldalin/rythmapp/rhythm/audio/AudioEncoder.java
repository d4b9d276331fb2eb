/*
 * Records or transcodes audio to AAC and writes it to a shared muxer track, in one of two modes
 * picked by whether audioFileName is null. With no usable source file it captures the microphone
 * on an AudioThread and hands PCM to the base Encoder. With a file or asset it runs encodeAudio on
 * the thread that calls run: the extractor feeds a decoder, whose PCM feeds an AAC encoder, whose
 * output goes to the muxer. stopRecording sets audioStopTimeMs and notifies lock; the encode loop
 * then either ends now or runs until the source passes that time. prepare must run before run, and
 * encodeAudio releases every codec when it ends.
 */
package com.weldalin.rythmapp.rhythm.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AudioEncoder extends Encoder {

    /**
     * Capture sources tried in order by AudioThread until one yields an initialized AudioRecord;
     * only the microphone is listed.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
            MediaRecorder.AudioSource.MIC,
    };

    /**
     * The microphone capture thread; it is only ever created in microphone mode, and release
     * clears it so a later startRecording can create a new one.
     */
    private AudioThread audioThread = null;
    private Callback callback = null;

    /**
     * Source path or asset name; setSource sets it to null when the source can't be found, and
     * null selects microphone mode throughout the class.
     */
    public String audioFileName = null;
    private boolean fromAssets = false;
    private Context context = null;

    private MediaExtractor extractor = null;
    private MediaCodec decoder = null;
    private AudioTrack audioTrack = null;
    /**
     * Format of the first audio track in the source, set by initDecoder; prepare copies its sample
     * rate, channel count and bit rate into the encoder format.
     */
    private MediaFormat sourceFormat;
    /**
     * Gates the verbose per-buffer logging in encodeAudio.
     */
    private boolean debug = false;
    /**
     * Stop point in milliseconds relative to startTimeUs, set by stopRecording under lock; -1
     * means no stop time, so the extractor runs to the end of the source.
     */
    int audioStopTimeMs = -1;
    /**
     * Set at the end of encodeAudio, after both success and failure.
     */
    public boolean finished = false;
    /**
     * Offset into the source file, in milliseconds, where transcoding begins; encodeAudio seeks
     * there and subtracts it from each sample time.
     */
    int startTimeMs = 0;

    @Override
    protected void release() {
        audioThread = null;
        super.release();
        // releaseCodecs checks each field for null, so calling it again after encodeAudio has
        // already released the codecs does nothing.
        releaseCodecs();
    }

    /**
     * encodeAudio calls onEncodingDone and then onFinished(success) when it ends. onStopRequested is
     * called from a non-immediate stopRecording.
     */
    public interface Callback {
        /**
         * Receives false when encodeAudio ended with an exception, true otherwise.
         */
        void onFinished(boolean success);

        // called when finish encoding
        void onEncodingDone();
        // called when stop requested
        void onStopRequested();
    }

    /**
     * Microphone-mode constructor: audioFileName stays null, so startRecording will start an
     * AudioThread.
     */
    public AudioEncoder(final MuxerBase muxer, final EncoderListener listener, final RecordMode recordMode) {
        super(muxer, listener, recordMode);
        init();
    }
    /**
     * Stops and releases the playback track, extractor and decoder, nulling each field. All three
     * share one try block, so an exception from an earlier release is logged and skips the later
     * ones in that call.
     */
    private void releaseCodecs() {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File-mode constructor: setSource resolves the source before init runs. If the file or asset
     * can't be found, the encoder falls back to microphone mode.
     */
    public AudioEncoder(final MuxerBase muxer, final EncoderListener listener, final RecordMode recordMode, String audioFileName, boolean fromAssets, Context context, int startTimeMs) {
        super(muxer, listener, recordMode);
        this.startTimeMs = startTimeMs;
        setSource(audioFileName, fromAssets,context);
        init();
    }

    /**
     * Returns the first encoder in the platform codec list that supports mimeType, or null when
     * none does or the listing throws. prepare uses the result only to check that an encoder
     * exists and to log its name; the encoder itself is created by type.
     */
    private static final MediaCodecInfo selectCodec(final String mimeType) {
        Log.v("Test", "selectAudioCodec:");
        MediaCodecInfo result = null;
        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                // Decoders are skipped, because only an encoder for the output type matters here.
                if (!codecInfo.isEncoder()) {    // skip decoder
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    Log.i("Test", "supportedType:" + codecInfo.getName() + ",MIME=" + types[j]);
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        result = codecInfo;
                        return result;

                    }
                }
            }
        }catch (Exception e){
        }
        return null;
    }

    /**
     * Stores the source and checks that it can be read. For a plain file that means the file
     * exists; for an asset it means the stream opens, and the stream is closed at once. Any
     * failure nulls audioFileName, which switches the instance to microphone mode.
     */
    private void setSource(String source, boolean fromAssets,Context context) {
        this.audioFileName = source;
        this.fromAssets = fromAssets;
        this.context = context;
        if (!this.fromAssets) {
            File file = new File(this.audioFileName);
            if (!file.exists()) {
                this.audioFileName = null;
            }
        } else {
            try {
                InputStream ims = context.getAssets().open(source);
                if (ims != null) {
                    ims.close();
                } else {
                    this.audioFileName = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.audioFileName = null;
            } catch (Exception e){
                e.printStackTrace();
                this.audioFileName = null;
            }
        }
    }

    @Override
    protected void prepare() {
        Log.v("Test", "prepare:");
        // Resets the track and format state so a fresh prepare adds a new muxer track when the
        // encoder first reports its format.
        trackIndex = -1;
        finishing = false;
        formatSet = false;
        final MediaCodecInfo audioCodecInfo = selectCodec("audio/mp4a-latm");
        // Returning here skips both encoder creation and listener.onPrepared, so the listener
        // hears nothing when no AAC encoder exists.
        if (audioCodecInfo == null) {
            Log.e("Test", "Unable to find an appropriate codec for audio/mp4a-latm");
            return;
        }
        // In file mode the decoder must start first, because its source track format supplies the
        // encoder's sample rate and channel count below.
        if (audioFileName != null) {
            if (!initDecoder()) {
                Log.e("Test", "Unable to set up the audio decoder");
                return;
            }
        }
        // Defaults used when the source format lacks a key; for example, a track with only a
        // sample rate of 48000 gives 48000 Hz with 2 channels.
        int sampleRate = 44100;
        int channelCount = 2;

        try {
           if (audioFileName != null && sourceFormat != null) {
                if (sourceFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    sourceFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                }
                if (sourceFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    channelCount = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                if (sourceFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
           }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        Log.i("Test", "format: " + outputFormat);
        try {
            Log.i("Test", "selected codec: " + audioCodecInfo.getName());
            // Microphone mode always encodes 44100 Hz mono, matching the AudioRecord that
            // AudioThread opens; the bit rate is 128000 unless a source format with a bit rate is
            // present.
            if (audioFileName == null) {
                outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
                outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                if (sourceFormat != null && sourceFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, sourceFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                }else {
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                }
                outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            } else {
                outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                if (sourceFormat != null && sourceFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, sourceFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                }else {
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                }
                // A 65536-byte input size (32 × 2048) leaves room for large decoded PCM buffers,
                // which encodeAudio copies whole into one encoder input buffer.
                outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 2048);
            }
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            // The two null arguments mean no output surface and no crypto, so the encoder works on
            // byte buffers alone.
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            Log.i("Test", "prepare finishing");
            // The listener is told only after the encoder has started; an exception while
            // configuring skips this call.
            if (listener != null) {
                listener.onPrepared(this);
            }
        } catch (final Exception e) {
            Log.e("Test", "prepare:", e);
        }
    }

    @Override
    protected void startRecording() {
        Log.i("Test", "------------------startRecording--------------");
        super.startRecording();
        // Only microphone mode needs a capture thread, and the null check keeps a second call from
        // starting a second one. In file mode the data comes from encodeAudio instead.
        if (audioFileName == null && audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    @Override
    public boolean stopRecording(boolean now) {
        Log.i("Test", " -- Audio stopRecording --:" + now);
        // Microphone mode always stops immediately through the base class, whatever now says.
        if (audioFileName == null) {
            return super.stopRecording(true);
        }
        // A stop that was already requested returns true without changing the stop time.
        if (!stopRequested) {
            if (now) {
                Log.i("Test", " -- Audio stopRecording Now--");
                stopRequested = true;
                synchronized (lock) {
                    // Elapsed time since startTimeUs in milliseconds: with startTimeUs at
                    // 5,000,000 µs and nanoTime/1000 at 8,250,000, audioStopTimeMs becomes 3250.
                    // notifyAll wakes encodeAudio if it is waiting on lock for the muxer.
                    audioStopTimeMs = (int) ((System.nanoTime()/1000L - startTimeUs)/1000L);
                    Log.i("Test", "Audio last : " + audioStopTimeMs);
                    lock.notifyAll();
                }
                // Setting stopRequested ends the encode loop at its next check, and encodeAudio
                // then closes the stream at audioStopTimeMs.
                return true;
            } else {
                // A deferred stop leaves stopRequested false; the loop keeps running until the
                // extractor reaches audioStopTimeMs and end-of-stream flows through the decoder
                // and encoder. The method returns false to say the stop is still pending.
                if (callback != null) {
                    callback.onStopRequested();
                }
                synchronized (lock) {
                    audioStopTimeMs = (int) ((System.nanoTime()/1000L - startTimeUs)/1000L);
                    Log.i("Test", "Audio last : " + audioStopTimeMs);
                    lock.notifyAll();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the source in a MediaExtractor, selects the first track whose MIME type starts with
     * "audio", and starts a decoder for it. Returns false on any failure after releasing whatever
     * it opened. prepare calls it only in file mode.
     */
    public boolean initDecoder(){
        try {
            if (audioFileName == null) {
                throw new Exception("MediaAudioEncoder audioFileName is null !!!");
            }
            if (muxer == null) {
                throw new Exception("MediaAudioEncoder Not set mMuxer !!!");
            }
            if (fromAssets) {
                AssetManager assetManager = context.getAssets();
                AssetFileDescriptor afd = null;
                try {
                    // Assets are read through a file descriptor with an offset and length, because
                    // an asset may sit inside the package file rather than in a file of its own.
                    // The descriptor is closed in finally once the extractor is set up.
                    afd = assetManager.openFd(audioFileName);
                    extractor = new MediaExtractor();
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                } catch (Exception e) {
                    e.printStackTrace();
                    if (extractor != null) {
                        extractor.release();
                        extractor = null;
                    }
                    return false;
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                File file = new File(audioFileName);
                if (file.exists()) {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(audioFileName);
                } else {
                    return false;
                }
            }

            if (extractor.getTrackCount() <= 0) {
                throw new Exception("MediaAudioEncoder No Audio Track !!!");
            }

            // A non-audio track resets sourceFormat, so when no track is audio it ends up null.
            // The getString call below then throws, and the catch returns false.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                sourceFormat = extractor.getTrackFormat(i);
                final String mime = sourceFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    extractor.selectTrack(i);
                    break;
                } else {
                    sourceFormat = null;
                }
            }
            String mimeType = sourceFormat.getString(MediaFormat.KEY_MIME);
            Log.i("Test", "Audio Decoder MediaMime : " + mimeType);
            Log.i("Test", "--------------------InitAudioDecoder---------------------");
            decoder = MediaCodec.createDecoderByType(mimeType);
            if (decoder == null) {
                throw new Exception("MediaAudioEncoder Create Audio Decoder Failure !!!");
            }

            // The decoder is configured straight from the track format, with no surface, so its
            // output comes back as PCM byte buffers.
            decoder.configure(sourceFormat, null, null, 0);
            decoder.start();

            Log.i("Test", "--------------------StartAudioDecoder---------------------");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            return false;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;

    }

    @Override
    public void run() {
        Log.i("Test", "------------------audio thread run --------------");
        // Microphone mode uses the base class loop; file mode transcodes on this thread.
        if (audioFileName == null) {
            super.run();
        }else {
            synchronized (lock) {
                // The flag is cleared before notify so a waiter woken here sees the run as active.
                // With state 0 the thread then waits on lock until another thread notifies it
                // before it starts transcoding.
                stopRequested = false;
                lock.notify();
                if (state == 0) {
                    try {
                        Log.i("Test", "------------------wait for start audio--------------");
                        lock.wait();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            encodeAudio();
            Log.d("Test", "Encoder thread exiting");
            // Once encodeAudio returns, the encoder is marked stopped and not recording, so a
            // later stopRecording returns true without recomputing the stop time.
            synchronized (lock) {
                stopRequested = true;
                recording = false;
            }
        }
    }

    /**
     * Runs a polling pipeline in which each pass of the loop does at most one step at each stage:
     * feed one extracted sample to the decoder, take one decoded buffer, copy it into the encoder,
     * and drain one encoded buffer to the muxer. Every dequeue waits at most 10000 µs (10 ms). The
     * loop ends when the encoder emits end-of-stream, a stop is requested, or recording clears;
     * the finally block releases everything and reports through the callback.
     */
    public void encodeAudio() {
        Log.i("Test", "------------------startProcessAudio--------------");
        boolean success = true;
        try {
            if (extractor != null) {
                // The seek goes to the sync sample at or before startTimeMs, so the first sample
                // read may come slightly before the requested start.
                extractor.seekTo(startTimeMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            int inputIndex;
            final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
            final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
            ByteBuffer outputBuffer;
            // Presentation time of the last sample written to the muxer; writes with a time at or
            // before it are dropped, and it starts at 0.
            long presentationTimeUs_buffer = 0;
            boolean extractorOutputDone = false;
            boolean encoderOutputDone = false;
            boolean decoderOutputDone = false;
            // pendingDecoderOutputBufferIndex is not -1 if there is a pending output buffer from decoder
            // but didn't send it to encoder since input buffer was not available.
            int pendingDecoderOutputBufferIndex = -1;

            boolean inputEOSSent = false;
            long firstPresentationTimeUs = -1;
            long presentationTimeUs = 0;
            int audioExtractedFrameCount = 0;
            int audioDecodedFrameCount = 0;
            int audioEncodedFrameCount = 0;
            int mMuxerFrameCount = 0;
            encodeLoop:
            while (!encoderOutputDone && !stopRequested && recording) {

                // The stop time is read once per pass, so a stopRecording that arrives during the
                // pass takes effect on the next one.
                int lastTimeMs = audioStopTimeMs;

                // feed input to decoder
                if (!extractorOutputDone && !decoderOutputDone && pendingDecoderOutputBufferIndex == -1) {
                    inputIndex = decoder.dequeueInputBuffer(10000);
                    if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {    // not still ready to send?
                        if (debug) {
                            Log.i("Test", "MediaAudioEncoder no audio decoder input buffer");
                        }
                    } else if (inputIndex >= 0) {
                        ByteBuffer decoderInputBuffer = decoder.getInputBuffer(inputIndex);
                        int size = extractor.readSampleData(decoderInputBuffer, 0);
                        long presentationTimeUs2 = extractor.getSampleTime();
                        // Sample times are made relative to the start offset: with startTimeMs
                        // 2000, a sample at 2,500,000 µs becomes 500,000 µs.
                        presentationTimeUs2 -= startTimeMs * 1000L;
                        if (debug) {
                            Log.i("Test", "MediaAudioEncoder audio extractor: returned buffer for time:" + presentationTimeUs2 + "  size:" + size);
                        }
                        // past the requested stop time: end the decoder input
                        if (lastTimeMs != -1 && presentationTimeUs2 >= lastTimeMs* 1000L) {
                            if (!inputEOSSent) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                audioExtractedFrameCount++;
                                extractorOutputDone = true;
                                inputEOSSent = true;
                            }else {
                                extractorOutputDone = true;
                            }
                        } else {
                            if (size >= 0) {
                                // A negative size means no sample was read, so nothing is queued
                                // here for that buffer.
                                decoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs2, extractor.getSampleFlags());
                            }

                            // the end goes in on its own buffer, on the pass that finds no sample left
                            extractorOutputDone = !extractor.advance() && size < 0;
                            if (extractorOutputDone) {
                                if (debug) {
                                    Log.i("Test", "audio extractor: EOS");
                                }
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            audioExtractedFrameCount++;
                            // We extracted a frame, let's try something else next.
                            if (debug) {
                                Log.i("Test", "audioExtractedFrameCount : "+ audioExtractedFrameCount);
                            }
                        }
                    }
                }

                // take a decoded buffer if none is pending
                if (!decoderOutputDone && pendingDecoderOutputBufferIndex == -1) {
                    // On a format change or a timeout nothing becomes pending, so the next pass
                    // tries again; codec config buffers are released without reaching the encoder.
                    int decoderStatus = decoder.dequeueOutputBuffer(decoderInfo, 10000);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (debug) {
                            Log.i("Test", "no audio decoder output buffer");
                        }

                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (debug) {
                            Log.i("Test", "audio decoder: output format changed: "
                                    + decoder.getOutputFormat());
                        }

                    } else if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (debug) {
                            Log.i("Test", "audio decoder: codec config buffer ------------------------");
                        }
                        decoder.releaseOutputBuffer(decoderStatus, false);

                    } else {
                        // The decoded buffer stays owned by the decoder until it is copied into
                        // the encoder and released in the next block.
                        pendingDecoderOutputBufferIndex = decoderStatus;
                    }
                }

                // hand the pending decoded buffer to the encoder
                if (pendingDecoderOutputBufferIndex != -1) {
                    // If no encoder input buffer is free, the decoded buffer stays pending and
                    // both the feed and decoder-output steps stay blocked until a later pass frees
                    // one.
                    int encoderStatus = encoder.dequeueInputBuffer(10000);
                    if (encoderStatus ==MediaCodec.INFO_TRY_AGAIN_LATER ){
                        // not still ready to send?
                        if (debug) {
                            Log.i("Test", "no audio encoder input buffer");
                        }
                    }else {
                        ByteBuffer encoderInputBuffer = encoder.getInputBuffer(encoderStatus);
                        int size = decoderInfo.size;
                        presentationTimeUs = decoderInfo.presentationTimeUs;
                        if (size >= 0) {
                            // duplicate gives an independent position and limit, so narrowing it
                            // to the decoded range leaves the decoder's own buffer untouched. The
                            // whole range is copied into the encoder buffer from position 0.
                            ByteBuffer buf = decoder.getOutputBuffer(pendingDecoderOutputBufferIndex).duplicate();
                            buf.position(decoderInfo.offset);
                            buf.limit(decoderInfo.offset + size);
                            encoderInputBuffer.position(0);
                            encoderInputBuffer.put(buf);
                            if (firstPresentationTimeUs == -1) {
                                firstPresentationTimeUs = presentationTimeUs;
                            }
                            // Times are rebased to the first decoded buffer and then shifted by
                            // startTimeUs: a first buffer at 23,219 µs becomes startTimeUs, and
                            // one at 46,438 µs becomes startTimeUs + 23,219.
                            presentationTimeUs = presentationTimeUs - firstPresentationTimeUs + 0 * 1000;
                            // The decoder's flags are passed on, so its end-of-stream buffer, even
                            // an empty one, also ends the encoder's input.
                            encoder.queueInputBuffer(encoderStatus, 0, size, presentationTimeUs + startTimeUs, decoderInfo.flags);
                            Log.i("Test", "AUDIO writeSampleData : " + (presentationTimeUs + startTimeUs));
                        } else {
                            if (debug) {
                                Log.i("Test", "---------audio decoder size :" + size +  "   ----------");
                            }
                        }
                        // The decoded buffer is returned to the decoder only after its bytes are
                        // copied, since the copy reads straight from that buffer.
                        decoder.releaseOutputBuffer(pendingDecoderOutputBufferIndex, false);
                        if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // forward decoder EOS to encoder
                            if (debug) {
                                Log.i("Test", "audio decoder: EOS");
                            }
                            decoderOutputDone = true;
                        }
                        audioDecodedFrameCount++;
                        if (debug) {
                            Log.i("Test", "xx  audioDecodedFrameCount : "+ audioDecodedFrameCount);
                        }
                        // Clearing the pending index lets the next pass feed the decoder and take
                        // another decoded buffer.
                        pendingDecoderOutputBufferIndex = -1;
                    }
                }
                // Encoder output is not drained once a stop is requested; the loop ends on its
                // next check, and the stream is closed after the loop instead.
                if (!encoderOutputDone && !stopRequested) {
                    int encoderStatus = encoder.dequeueOutputBuffer(encoderInfo, 10000);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (debug) {
                            Log.i("Test", "no audio encoder output buffer ------------------------");
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (debug) {
                            Log.i("Test", "audio encoder: output format changed -----------");
                        }

                        if (trackIndex >= 0 && debug) {
                            Log.i("Test", "audio encoder changed its output format again?");
                        }
                        if (muxer == null) {
                            throw new Exception("MeidaMuxer is null!!!");
                        }
                        // The track is added only on the first format change, so the muxer gets
                        // one audio track per prepare.
                        if (!formatSet) {
                            outputFormat = encoder.getOutputFormat();
                            trackIndex = muxer.addTrack(outputFormat);
                            formatSet = true;
                            started = true;
                            muxer.onEncoderStarted();

                            // wait until the muxer is ready, then for the video side
                            if (!muxer.isStarted()) {
                                synchronized (muxer) {
                                    while (!muxer.isReady()) {
                                        try {
                                            Log.i("Test", "------------------audio muxer wait--------------");
                                            muxer.wait(100);
                                            Log.i("Test", "------------------audio muxer wait notify--------------");
                                        } catch (InterruptedException e) {
                                            break encodeLoop;
                                        }
                                    }
                                }
                                synchronized (lock) {

                                    try {
                                        Log.i("Test", "------------------audio wait video finish--------------");
                                        lock.wait();
                                        Log.i("Test", "------------------audio wait video finish notify--------------");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        audioEncodedFrameCount++;
                        if (debug) {
                            Log.i("Test", "audioEncodedFrameCount : "+ audioEncodedFrameCount);
                        }

                        outputBuffer = encoder.getOutputBuffer(encoderStatus);

                        // A codec config buffer is given size 0 so the block below skips it; it is
                        // still released and still checked for end-of-stream.
                        if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            encoderInfo.size = 0;
                        }
                        // write encoded data to muxer
                        if (encoderInfo.size > 0) {
                            mMuxerFrameCount++;
                            // Once the decoder has ended, the encoder's end-of-stream buffer is
                            // written with end-of-stream as its only flag, replacing whatever
                            // other flags the encoder set.
                            if (decoderOutputDone && (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                encoderInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            }
                            // Only strictly increasing times reach the muxer, so a repeated or
                            // earlier timestamp is dropped rather than written out of order.
                            if (encoderInfo.presentationTimeUs > presentationTimeUs_buffer) {
                                muxer.writeSampleData(trackIndex, outputBuffer, encoderInfo);
                                presentationTimeUs_buffer = encoderInfo.presentationTimeUs;
                            }

                            com.prirara.video.editor.effect.libads.LogUtil.log("Test", "\u97f3\u9891\u5e27\u65f6\u95f4\u6233\uff1a" + presentationTimeUs_buffer);
                            Log.i("Test", "AUDIO writeSampleData 3 : " + encoderInfo.presentationTimeUs);
                            if (debug) {
                                Log.i("Test", "mMuxer frame 222: " + mMuxerFrameCount);
                            }

                        }
                        // The buffer is released after writing, so releasing it can't change the
                        // data handed to the muxer.
                        encoder.releaseOutputBuffer(encoderStatus, false);
                        // Encoder end-of-stream is the normal way the loop ends; the flag is
                        // checked even on an empty buffer.
                        if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (debug) {
                                Log.i("Test", "audio encoder: EOS");
                            }
                            encoderOutputDone = true;
                        }
                    }
                }
            }
            if (debug) {
                Log.i("Test", "encoded and decoded audio frame counts should match. decoded:" + audioDecodedFrameCount + " encoded:" + audioEncodedFrameCount);
            }
            if (debug) {
                Log.i("Test", "decoded frame count should be less than extracted frame coun. decoded:" + audioDecodedFrameCount + " extracted:" + audioExtractedFrameCount);
            }
            if (debug) {
                Log.i("Test", "no audio frame should be pending " + pendingDecoderOutputBufferIndex);
            }
            // An immediate stop leaves the encoder without end-of-stream, so the stream is closed
            // through the base class at the stop time; with audioStopTimeMs 3250 the end time
            // passed is 3,250,000 µs + startTimeUs.
            if (stopRequested) {
                if (!encoderOutputDone) {
                    Log.i("Test", "-------------------stop recording audio-----------------------");
                    encode(null, 0, audioStopTimeMs * 1000L + startTimeUs);
                    finishEncoding();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // 関係するリソースを破棄＆解放
            release();
            releaseCodecs();
            // This runs after an exception too, and onFinished reports whether one occurred.
            finished = true;
            // onEncodingDone always comes before onFinished, and both come after the codecs have
            // been released.
            if (callback != null) {
                callback.onEncodingDone();
                callback.onFinished(success);
            }
        }
    }

    /**
     * Captures 44100 Hz mono 16-bit PCM from the first source that initializes, and passes each
     * chunk to the base encoder with a timestamp from getPresentationTimeUs. It runs until
     * recording clears, a stop is requested, finishing is set or reads fail.
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {
            // Urgent audio priority makes scheduling delays less likely to cost reads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                final int min_buffer_size = AudioRecord.getMinBufferSize(
                        44100, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is 25600 bytes unless the platform minimum is larger. For a minimum
                // of 30000 it becomes (29 + 1) × 1024 × 2 = 61440 bytes, twice the minimum rounded
                // up to a whole kilobyte.
                int buffer_size = 1024 * 25;
                if (buffer_size < min_buffer_size)
                    buffer_size = ((min_buffer_size / 1024) + 1) * 1024 * 2;

                AudioRecord audioRecord = null;
                for (final int source : AUDIO_SOURCES) {
                    try {
                        // Without the record permission the thread ends before opening any
                        // recorder; with a null context no check is made and the constructor is
                        // tried anyway.
                        if (context != null && ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        audioRecord = new AudioRecord(source, 44100,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                        // An AudioRecord that fails to initialize is dropped so the next source in
                        // the list can be tried.
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            audioRecord = null;
                    } catch (final Exception e) {
                        audioRecord = null;
                    }
                    if (audioRecord != null) break;
                }
                if (audioRecord != null) {
                    try {
                        // If recording has already cleared by the time the recorder opens, it is
                        // released without being started.
                        if (recording) {
                            Log.v("Test", "AudioThread:start audio recording");
                            final ByteBuffer buf = ByteBuffer.allocateDirect(1024);
                            int readBytes;
                            audioRecord.startRecording();
                            int errorCounter = 0;
                            try {
                                while (recording && !stopRequested && !finishing) {
                                    // read audio data from internal mic
                                    buf.clear();
                                    // Each read takes at most 1024 bytes, the size of the direct
                                    // buffer.
                                    readBytes = audioRecord.read(buf, 1024);
                                    if (readBytes > 0) {
                                        // set audio data to encoder
                                        buf.position(readBytes);
                                        buf.flip();
                                        encode(buf, readBytes, getPresentationTimeUs());
                                        signal();
                                    } else {
                                        // The error count is never reset, so three failed reads in
                                        // total, not only three in a row, end capture and set
                                        // recordError.
                                        errorCounter++;
                                        if (errorCounter >= 3) {
                                            Log.e("Test", "audio recorder error..");
                                            recordError = true;
                                            break;
                                        }
                                    }
                                }
                                // A final signal after the loop ends runs on every exit from the
                                // loop, including the error break.
                                signal();
                            } finally {
                                // The nested finally blocks stop the recorder and then release it
                                // even when encode throws, and only a recorder that was started
                                // gets stopped.
                                audioRecord.stop();
                            }
                        }
                    } finally {
                        audioRecord.release();
                    }
                } else {
                    Log.e("Test", "failed to initialize AudioRecord");
                }
            } catch (final Exception e) {
                Log.e("Test", "AudioThread#run", e);
            }
            Log.v("Test", "AudioThread:finished");
        }
    }

}
