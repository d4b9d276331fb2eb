/*
 * Extracts the first audio track of a media file and writes it as an AAC stream of ADTS frames, as
 * a WAV file, or, for OUT_PUT_MP3, as whatever AudioNativeUtils.saveAudio produces, optionally
 * limited to a start–end window in milliseconds. prepare() reads the duration, selects the track
 * and decides the path. An uncut AAC source going to AAC output is copied without codecs;
 * otherwise a MediaCodec decoder is created, plus an AAC encoder when the output is AAC. start()
 * runs the conversion on the calling thread and blocks until it ends. It uses remux() to copy AAC
 * samples behind ADTS headers, or transcode() to decode and then re-encode or write PCM for the
 * WAV and native post-processing steps. stop() may be called from another thread: it clears the
 * shared volatile running flag and cancels the helper that is active. Progress and the final
 * outcome are reported through ConvertListener.
 */
package app.audio.convert;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.cynefen.mediautils.audio.AudioNativeUtils;

/**
 * 使用 MediaExtractor + MediaCodec 提取、裁剪并转换音频轨道。
 */
public class AudioConverter {

    /**
     * Only OUT_PUT_AAC keeps the conversion in this class. OUT_PUT_WAV hands PCM to
     * AudioProcessor, and OUT_PUT_MP3 additionally passes the resulting WAV to AudioNativeUtils.
     */
    public enum OutputFormat {
        OUT_PUT_AAC,
        OUT_PUT_WAV,
        OUT_PUT_MP3
    }

    /**
     * Both paths must contain a '/', because start() and transcode() cut the parent directory at
     * the last one and substring(0, -1) would throw.
     */
    String inputPath = null;
    String outputPath = null;

    /**
     * Created in prepare() and freed in release(). The extractor is left positioned on the
     * selected track's first sample.
     */
    MediaExtractor extractor = null;
    MediaCodec decoder = null;
    /**
     * Starts as the track format, but transcode() replaces it with the decoder's output format
     * when that changes. From then on the WAV parameters and ADTS header fields follow the decoded
     * PCM.
     */
    MediaFormat inputFormat = null;

    MediaCodec encoder = null;
    MediaFormat encoderFormat = null;

    /**
     * isWav only matters when isAac is false; AAC with isWav false and isAac false together mean
     * MP3.
     */
    boolean isAac = true;
    boolean isWav = false;
    boolean isCutEnabled = false;

    /**
     * Offsets in milliseconds from the track's first sample time. An endTime of -1 is turned into
     * the full duration by prepare().
     */
    int startTime = 0;
    int endTime = 0;

    boolean prepared = false;
    /**
     * Passthrough means an uncut AAC source going to AAC output, so no decoder or encoder is
     * created.
     */
    boolean isPassthrough = false;
    boolean isAacSource = false;
    /**
     * Read by the conversion loops on the converting thread and cleared by stop() from any thread.
     */
    volatile boolean running = false;

    /**
     * Taken from file metadata. It is the progress denominator whenever cutting is off.
     */
    int durationMs = 0;

    ConvertListener listener = null;
    /**
     * Only set for non-AAC outputs. stop() nulls it, and transcode() skips the WAV step when it
     * finds it null.
     */
    volatile AudioProcessor audioProcessor = null;

    // native utils
    volatile AudioNativeUtils nativeUtils = null;
    /**
     * Passed to AudioNativeUtils.initConfig before the native save in the MP3 path.
     */
    private Context context = null;

    /**
     * Callbacks run on the thread that called prepare() or start(). onNoAudioTrack is raised only
     * by prepare(), and onPrepareFailed only for a metadata failure or a decoder IOException;
     * other prepare failures just return false.
     */
    public interface ConvertListener {
        void onProgress(float progress);
        void onFinished();
        void onCancelled();
        void onNoAudioTrack();
        void onPrepareFailed();
    }

    /**
     * Example: OUT_PUT_MP3 gives isAac false and isWav false, and also fetches the AudioProcessor
     * singleton. OUT_PUT_AAC never fetches it.
     */
    public AudioConverter(String inputPath, String outputPath, OutputFormat format, boolean isCutEnabled, int startTime, int endTime) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        if (format == OutputFormat.OUT_PUT_AAC) {
            this.isAac = true;
        } else {
            this.isAac = false;
            if (format == OutputFormat.OUT_PUT_WAV) {
                this.isWav = true;
            } else {
                this.isWav = false;
            }
        }
        this.isCutEnabled = isCutEnabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.prepared = false;

        // Zeroing startTime keeps the progress formulas, which subtract startTime, correct for
        // uncut runs. endTime is kept and later bounds the decode.
        if (!this.isCutEnabled) {
            this.startTime = 0;
        }

        if (!this.isAac) {
            this.audioProcessor = AudioProcessor.getInstance();
        }
    }

    /**
     * Runs the decode loop until end of stream or stop(). For AAC output it pipes each PCM buffer
     * through the encoder into ADTS frames. For other outputs it writes raw PCM to tmp.data, then
     * post-processes it, and finally reports onFinished or onCancelled.
     */
    private boolean transcode() {
        String parentPath = this.outputPath.substring(0, this.outputPath.lastIndexOf('/'));
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        boolean ret = false;

        try {
            // Right after prepare() this is the time of the first sample, and every cut boundary
            // is measured from it.
            long firstSampleTime = extractor.getSampleTime();
            if (this.isCutEnabled && this.startTime > 0) {
                // Seeks to the sync sample before the start point, then advances until within 500
                // ms of it. Example: first 0, start 3000 ms, seek lands at 1200 ms; samples are
                // skipped until one is past 2500 ms. Running off the end returns false with no
                // listener callback.
                extractor.seekTo(firstSampleTime + this.startTime * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                boolean f = false;
                while (!f) {
                    long currentSampleTime = extractor.getSampleTime();
                    if ((firstSampleTime / 1000 + this.startTime) - (currentSampleTime / 1000) >= 500) {
                        f = !extractor.advance();
                    } else {
                        break;
                    }
                }
                if (f) {
                    return false;
                }
            }

            String tmpPath = null;
            // p is the share of the progress bar given to the decode phase. AAC uses 0–1.0 and WAV
            // uses 0–0.9 with 0.9–1.0 for the WAV write. MP3 uses 0–0.2, then 0.2–0.3 for the WAV
            // write, then 0.95–1.0 for the native save.
            float p = 0.9f;
            if (!isAac) {
                // 输出 tmp data 到 tmp 数据文件
                tmpPath = parentPath + "/tmp.data";
                try {
                    File file = new File(tmpPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // tmp.data receives headerless interleaved PCM exactly as the decoder emits it.
                fos = new FileOutputStream(new File(tmpPath));
                if (isWav) {
                    p = 0.9f;
                } else {
                    p = 0.2f;
                }
            } else {
                // aac输出为 adts
                fos = new FileOutputStream(new File(this.outputPath));
                p = 1.0f;
            }
            bos = new BufferedOutputStream(fos, 65536);

            // These are the buffer-array codec APIs, so the arrays are fetched again whenever a
            // dequeue returns INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

            MediaCodec.BufferInfo decoderOutputBufferInfo = new MediaCodec.BufferInfo();

            // encoder buffers
            ByteBuffer[] encoderInputBuffers = null;
            ByteBuffer[] encoderOutputBuffers = null;
            MediaCodec.BufferInfo encoderOutputBufferInfo = null;

            if (isAac) {
                encoderInputBuffers = encoder.getInputBuffers();
                encoderOutputBuffers = encoder.getOutputBuffers();
                encoderOutputBufferInfo = new MediaCodec.BufferInfo();
            }

            int stopTime = this.endTime;
            boolean done = false;
            boolean decodeEosDone = false;
            boolean encodeEosDone = false;
            // Holds a decoded buffer index across loop passes while the encoder has no free input
            // buffer; -1 means nothing is pending.
            int outputBufferIndex = -1; // pending decoder output buffer index
            int totalTime = stopTime - this.startTime;
            // Encoded frames are written only when their timestamp exceeds this, so the first
            // frame at 0 µs passes against the initial -1.
            long lastEncodePts = -1;

            if (!isCutEnabled) {
                totalTime = this.durationMs;
            }

            // Each pass makes at most one non-blocking attempt per stage, with a 10 ms timeout
            // each: feed the decoder, take one decoded buffer, hand it to the encoder, then drain
            // one encoded frame.
            while (running && !done) {
                // feed decoder input
                if (!decodeEosDone && running) {
                    // A result of -1 is INFO_TRY_AGAIN_LATER; the sample stays unread and is
                    // retried on the next pass.
                    int inputBufIndex = decoder.dequeueInputBuffer(10000);
                    if (inputBufIndex != -1) {
                        ByteBuffer decInputBuf = decoderInputBuffers[inputBufIndex];
                        long sampleTime = 0;

                        int chunkSize = extractor.readSampleData(decInputBuf, 0);
                        sampleTime = extractor.getSampleTime();
                        // Once a sample reaches the cut end, an empty end-of-stream buffer is
                        // queued in place of it. Example: first 0, endTime 10000 ms, and a sample
                        // at 10,000,000 µs ends the input. At track end getSampleTime is -1, so
                        // this test stays false.
                        if (this.endTime != -1 && sampleTime - firstSampleTime >= stopTime * 1000L) {
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeEosDone = true;
                        } else {
                            if (chunkSize >= 0) {
                                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, sampleTime, extractor.getSampleFlags());
                            }
                            boolean advanced = extractor.advance();
                            // the end goes in a buffer of its own, the next one when this one holds the last sample
                            if (!advanced && chunkSize < 0) {
                                decodeEosDone = true;
                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }
                }

                // 获取 PCM 并编码到 aac (如果需要)
                int rs = outputBufferIndex;
                // A new decoder output is taken only when none is pending, because the single
                // decoderOutputBufferInfo still describes the pending buffer and a new dequeue
                // would overwrite it.
                if (running && !encodeEosDone && rs == -1) {
                    int decOutIndex = decoder.dequeueOutputBuffer(decoderOutputBufferInfo, 10000);
                    if (decOutIndex != -1) {
                        if (decOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            decoderOutputBuffers = decoder.getOutputBuffers();
                        } else if (decOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            inputFormat = decoder.getOutputFormat();
                        } else {
                            // Codec-config output holds no audio, so it is returned without being
                            // written.
                            if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                decoder.releaseOutputBuffer(decOutIndex, false);
                            } else {
                                if (isAac) {
                                    rs = decOutIndex; // will be consumed below when encoder has input
                                } else {
                                    // no aac encoding，直接写 pcm 到 tmp 文件
                                    try {
                                        // Progress example: p 0.9, startTime 0, totalTime 10000,
                                        // and a pts of 5,000,000 µs with first 0 gives 5000 /
                                        // 10000 × 0.9 = 0.45.
                                        int size = decoderOutputBufferInfo.size;
                                        if (size > 0) {
                                            ByteBuffer outBuf = decoderOutputBuffers[decOutIndex];
                                            outBuf.position(decoderOutputBufferInfo.offset);
                                            outBuf.limit(decoderOutputBufferInfo.offset + size);
                                            byte[] data = new byte[size];
                                            outBuf.get(data, 0, size);
                                            // The position is restored before release so the codec
                                            // gets the buffer back as it was handed out.
                                            outBuf.position(decoderOutputBufferInfo.offset);
                                            bos.write(data, 0, size);
                                            if (listener != null) {
                                                listener.onProgress(1.0f * ((decoderOutputBufferInfo.presentationTimeUs - firstSampleTime) / 1000 - this.startTime) / totalTime * p);
                                            }
                                        }
                                    } catch (IOException ioe) {
                                        // A failed PCM write is only logged. The loop keeps
                                        // running, so tmp.data can end up shorter than the decoded
                                        // audio.
                                        ioe.printStackTrace();
                                        Log.e("AudioDeal", "startProc bos.write error!!!");
                                    }
                                    decoder.releaseOutputBuffer(decOutIndex, false);
                                    // In the PCM path the decoder's end-of-stream flag ends the
                                    // loop; there is no encoder stage to wait for.
                                    if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        done = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // if we have a decoded buffer pending and encoder has input, feed encoder
                if (isAac && rs != -1) {
                    int inputBufIndex = encoder.dequeueInputBuffer(10000);
                    if (inputBufIndex != -1) {
                        ByteBuffer encInput = encoderInputBuffers[inputBufIndex];
                        int size = decoderOutputBufferInfo.size;
                        long sampleTime = decoderOutputBufferInfo.presentationTimeUs;
                        if (size >= 0) {
                            // The copy goes through a duplicate, so the decoder buffer's own
                            // position and limit are left untouched. The decoded chunk must fit
                            // the encoder input buffer, or put throws and the whole conversion
                            // returns false.
                            ByteBuffer tmpDecOut = decoderOutputBuffers[rs].duplicate();
                            tmpDecOut.position(decoderOutputBufferInfo.offset);
                            tmpDecOut.limit(decoderOutputBufferInfo.offset + size);
                            encInput.position(0);
                            encInput.put(tmpDecOut);
                            encoder.queueInputBuffer(inputBufIndex, 0, size, sampleTime, decoderOutputBufferInfo.flags);
                        }
                        // release decoder buffer now that it has been fed into encoder
                        decoder.releaseOutputBuffer(rs, false);
                        rs = -1; // consumed
                        if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encodeEosDone = true;
                        }
                    }
                }
                // Writes the pending index back, so the next pass skips the decoder dequeue while
                // a buffer is still waiting for the encoder.
                outputBufferIndex = rs;

                if (isAac && !done) {
                    int encOutBufIndex = encoder.dequeueOutputBuffer(encoderOutputBufferInfo, 10000);
                    if (encOutBufIndex != -1) {
                        if (encOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutputBuffers = encoder.getOutputBuffers();
                        } else if (encOutBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = encoder.getOutputFormat();
                            encoderFormat = newFormat;
                        } else {
                            ByteBuffer encodedData = encoderOutputBuffers[encOutBufIndex];
                            if ((encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // ignore config
                                encoder.releaseOutputBuffer(encOutBufIndex, false);
                            } else {
                                int outEncSize = encoderOutputBufferInfo.size;
                                // Empty outputs and frames whose timestamp does not increase are
                                // dropped but still released to the encoder.
                                if (outEncSize != 0 && lastEncodePts < encoderOutputBufferInfo.presentationTimeUs) {
                                    lastEncodePts = encoderOutputBufferInfo.presentationTimeUs;
                                    // Each AAC frame is preceded by a 7-byte ADTS header whose
                                    // length field covers header plus payload. Example: a 293-byte
                                    // frame is written as 300 bytes.
                                    int adtsLen = outEncSize + 7;
                                    encodedData.position(encoderOutputBufferInfo.offset);
                                    encodedData.limit(encoderOutputBufferInfo.offset + outEncSize);
                                    byte[] outData = new byte[adtsLen];
                                    writeAdtsHeader(outData, adtsLen);
                                    encodedData.get(outData, 7, outEncSize);
                                    encodedData.position(encoderOutputBufferInfo.offset);
                                    try {
                                        bos.write(outData, 0, adtsLen);
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                        // Rethrowing sends control to the outer catch, which makes
                                        // transcode() return false.
                                        throw ioe;
                                    }
                                    if (listener != null) {
                                        // Example: a pts of 2,500,000 µs with startTime 0 and
                                        // totalTime 10000 reports 0.25.
                                        listener.onProgress(1.0f * ((encoderOutputBufferInfo.presentationTimeUs / 1000) - this.startTime) / totalTime);
                                    }
                                }
                                encoder.releaseOutputBuffer(encOutBufIndex, false);
                                // End of stream from the encoder is the AAC path's normal exit,
                                // reached after the decoder's end flag has passed through it.
                                if ((encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    done = true;
                                }
                            }
                        }
                    }
                }
            } // end while
            // the PCM still buffered must be in tmp.data before it is read back
            bos.flush();

            // Post-processing runs only for non-AAC output that was not cancelled. AAC output or a
            // cancelled run lands in the else branch with ret true, and a cancelled run is turned
            // into false further down.
            if (running && !isAac) {
                // transcode 的裸数据结束之后处理

                boolean lastRet = false;
                // 判断是否存在 tmp 数据文件内，存在则继续压制为 wav
                File file = null;
                try {
                    file = new File(tmpPath);
                    lastRet = file.exists();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the existence check itself throws, the code still goes on to try the WAV
                    // step.
                    lastRet = true;
                }

                // A local copy is taken because stop() can null the field from another thread at
                // any moment.
                final AudioProcessor processor = audioProcessor;
                if (processor == null) {
                    lastRet = false;
                }

                if (lastRet) {
                    // Fallbacks used when the decoded format lacks a key. Values that are present
                    // come from the decoder's output format captured in the loop.
                    int sampleRate = 44100; // 采样率
                    int channel = 2; // 通道数
                    int pcmFormat = AudioFormat.ENCODING_PCM_16BIT; // PCM 编码格式

                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channel = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            pcmFormat = inputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, pcmFormat);
                    final float base = p;

                    // Scales the processor's 0–1 progress onto 0.1 of the bar after the decode
                    // share. Example: WAV output at processor progress 0.5 reports 0.95.
                    processor.setProgressListener(new AudioProcessor.ProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                            if (listener != null) {
                                listener.onProgress(0.1f * progress + base);
                            }
                        }
                    });

                    String wavPath = parentPath + "/tmp.wav";

                    if (isWav) {
                        // 直接压制为最终文件
                        lastRet = processor.convertPcmToWav(tmpPath, this.outputPath, sampleRate, minBufferSize, channel);
                    } else {
                        // 压为 wav
                        if (running) {
                            // MP3 path: PCM is first wrapped as tmp.wav, and only a successful
                            // wrap goes on to the native save.
                            lastRet = processor.convertPcmToWav(tmpPath, wavPath, sampleRate, minBufferSize, channel);
                            file = new File(wavPath);
                            if (file.exists()) {
                                if (running && lastRet) {
                                    // The byte count divided by 1000 is handed to the native saver
                                    // together with its progress listener.
                                    long length = getAvailableBytes(file);
                                    length /= 1000;
                                    AudioNativeUtils saver = new AudioNativeUtils();
                                    // Published in the field for the duration of saveAudio so
                                    // stop() can reach it and call stopSave(0).
                                    nativeUtils = saver;
                                    saver.initConfig(context);
                                    saver.stopSave(85);
                                    saver.setSaveProgressListener(
                                            new AudioNativeUtils.SaveProgressListener() {
                                                @Override
                                                public void onProgress(float progress) {
                                                    if (listener != null) {
                                                        listener.onProgress(0.05f * progress + 0.95f);
                                                    }
                                                }
                                            }
                                            , length);
                                    // A negative result from saveAudio marks the whole conversion
                                    // as failed.
                                    if (saver.saveAudio(wavPath, outputPath, sampleRate, channel) < 0) {
                                        lastRet = false;
                                    }
                                    nativeUtils = null;
                                }

                                // tmp.wav is removed whether or not the native save succeeded.
                                try {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // tmp.data is deleted after every non-AAC run that reaches this point, whatever
                // the outcome.
                try {
                    file = new File(tmpPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ret = lastRet;
            } else {
                ret = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = false;
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    // Closing the buffered stream also closes fos, so the second close has no
                    // further effect.
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A cancelled run always reports onCancelled and returns false. A finished run reports
        // onFinished on success and onCancelled on failure, since there is no separate failure
        // callback.
        if (!running) {
            if (listener != null) {
                listener.onCancelled();
            }
            return false;
        } else {
            if (listener != null) {
                if (ret) {
                    listener.onFinished();
                } else {
                    listener.onCancelled();
                }
            }
        }
        running = false;
        return ret;
    }

    /**
     * Returns the stream's available() count, which for a local file is its remaining size, or 0
     * with a log line when the file is missing.
     */
    private long getAvailableBytes(File file) throws IOException {
        long fileSize = 0;
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                fileSize = fis.available();
            } finally {
                fis.close();
            }
        } else {
            Log.e("Test", "File not exist!!!");
        }
        return fileSize;
    }

    /**
     * Copies the AAC track sample by sample without decoding, adding an ADTS header to each one.
     * The parameter decides the seek, while the isCutEnabled field picks the progress denominator.
     * start() passes false only for passthrough, where the field is false too.
     */
    private boolean remux(boolean isCutEnabled) {
        int stopTime = this.endTime;
        long firstSampleTime = 0;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        boolean ret = false;

        try {
            firstSampleTime = extractor.getSampleTime();

            if (isCutEnabled) {
                if (this.startTime > 0) {
                    // Same seek-then-advance rule as in transcode(): stop at the first sample
                    // within 500 ms before the start point, and return false with no callback if
                    // the track ends first.
                    extractor.seekTo(firstSampleTime + this.startTime * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    boolean f = false;
                    while (!f) {
                        long currentSampleTime = extractor.getSampleTime();
                        if ((firstSampleTime / 1000 + this.startTime) - (currentSampleTime / 1000) >= 500) {
                            f = !extractor.advance();
                        } else {
                            break;
                        }
                    }
                    if (f) {
                        return false;
                    }
                }
            }

            // -1 disables the end-time check below, so an uncut copy runs to the end of the track.
            if (!isCutEnabled) {
                stopTime = -1;
            }
            fos = new FileOutputStream(new File(this.outputPath));
            bos = new BufferedOutputStream(fos, 65536);

            int sz = 0;

            ByteBuffer buffer = ByteBuffer.allocate(50 * 1024);
            int timeSpan = this.endTime - this.startTime;

            if (!this.isCutEnabled) {
                timeSpan = this.durationMs;
            }

            while (running) {
                long currentSampleTime = extractor.getSampleTime();
                // Example: first 0 and stopTime 8000 ms; a sample at 8,000,000 µs breaks out
                // before it is written.
                if (stopTime != -1 && (currentSampleTime - firstSampleTime) / 1000 >= stopTime) {
                    break;
                }

                sz = extractor.readSampleData(buffer, 0);
                if (sz < 0) {
                    // eof
                    break;
                }
                buffer.position(0);
                buffer.limit(sz);

                // The ADTS frame length includes the 7 header bytes and must stay within 8191, so
                // a single sample can be at most 8184 bytes.
                int totalLength = sz + 7;

                buffer.position(0);
                buffer.limit(sz);
                byte[] data = new byte[totalLength];
                writeAdtsHeader(data, totalLength);

                buffer.get(data, 7, sz);
                buffer.position(0);
                try {
                    bos.write(data, 0, data.length);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.e("AudioDeal", "startProc bos.write error!!!");
                    throw ioe;
                }

                // Progress is reported only when another sample follows. Example: sample at
                // 4,000,000 µs, startTime 2000, timeSpan 8000 gives 0.25. After the last sample
                // the next read returns a negative size and ends the loop.
                if (extractor.advance()) {
                    if (listener != null) {
                        listener.onProgress(1.0f * ((currentSampleTime / 1000 - this.startTime) / (float) timeSpan));
                    }
                }
            }
            // A loop ended by stop() also reaches this line, but the running check below still
            // turns it into a cancellation.
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = false;
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Unlike transcode(), a failed remux that was not cancelled raises no listener callback
        // and just returns false.
        if (!running) {
            if (listener != null) {
                listener.onCancelled();
            }
            return false;
        } else {
            if (listener != null && ret) {
                listener.onFinished();
            }
        }
        running = false;
        return ret;
    }

    /**
     * Fills the first 7 bytes of packet with an ADTS header, with no CRC; packetLen must include
     * those 7 bytes. The profile is fixed; the sample-rate index and channel config are those of
     * the input format (44.1 kHz stereo when it doesn't tell). The 13-bit frame length is split 2/8/3 across bytes 3–5. For packetLen 300,
     * that gives 0, 37, and 4 shifted into the top bits of byte 5. Lengths above 8191 do not fit.
     */
    private static final java.util.List<Integer> ADTS_RATES = java.util.Arrays.asList(96000, 88200,
            64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    /**
     * freqIdx is the position of the sample rate in ADTS_RATES: 48000 gives 3 and 22050 gives 7. A
     * rate missing from the list gives -1 and falls back to 4, the 44100 entry. In transcode() the
     * format read here is the decoder's output format; in remux() it is the track format.
     */
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = inputFormat != null && inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? ADTS_RATES.indexOf(inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) : 4;
        int chanCfg = inputFormat != null && inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        freqIdx = freqIdx < 0 ? 4 : freqIdx;

        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // The object type is written as profile minus one in the top two bits, and the channel
        // config is split so that its high bit ends up in byte 2.
        packet[2] = (byte) ((profile - 1) << 6 | freqIdx << 2 | chanCfg >> 2);
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The trailing bits of byte 5 and the top bits of byte 6 set the buffer fullness field to
        // all ones, and the low two bits of byte 6 say the frame holds one raw data block.
        packet[5] = (byte) (((packetLen & 7) << 5) | 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Must succeed before start(), which refuses to run otherwise. It returns false for a missing
     * file, unreadable duration, an empty or inverted cut window, no audio track, or a codec setup
     * error. Any failure after the extractor exists calls release().
     */
    public boolean prepare() {
        try {
            File inputFile = new File(this.inputPath);
            if (!inputFile.exists()) {
                return false;
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.inputPath);
                // A missing duration entry yields null and parseInt throws, so such files fail
                // here with onPrepareFailed.
                this.durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex) {
                ex.printStackTrace();
                if (listener != null) {
                    listener.onPrepareFailed();
                }
                return false;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Example: endTime -1 with a 180000 ms duration becomes 180000, so later end checks
            // always have a concrete limit.
            if (this.endTime == -1) {
                this.endTime = this.durationMs;
            }

            // Example: a cut from 5000 to 5000 ms is rejected; a window needs endTime greater than
            // startTime.
            if (this.isCutEnabled && this.endTime <= this.startTime) {
                Log.e("AudioDeal", "AudioDeal cut end time < start time");
                return false;
            }

            extractor = new MediaExtractor();
            extractor.setDataSource(this.inputPath);

            inputFormat = null;
            // Only the first track whose MIME type starts with "audio/" is selected, and the
            // extractor will read samples from that track alone.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    inputFormat = format;
                    break;
                }
            }

            if (inputFormat == null) {
                Log.e("AudioDeal", "not a valid file with audio track..");
                extractor.release();
                extractor = null;
                if (listener != null) {
                    listener.onNoAudioTrack();
                }
                return false;
            }

            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            // Passthrough needs all three: no cut, AAC output and an AAC source. It skips codec
            // creation entirely.
            if (!this.isCutEnabled && this.isAac && mime.equals("audio/mp4a-latm")) {
                this.isPassthrough = true;
                this.isAacSource = true;
                encoderFormat = null;
            } else {
                this.isPassthrough = false;
                this.isAacSource = false;

                if (mime.equals("audio/mp4a-latm")) {
                    this.isAacSource = true;
                }

                try {
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(inputFormat, null, null, 0);
                    decoder.start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onPrepareFailed();
                    }
                    this.release();
                    return false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.release();
                    return false;
                }

                if (this.isAac) {
                    // Encoder defaults used when the source format does not give the value: 48
                    // kHz, 64 kbit/s, 2 channels.
                    int sampleRate = 48000;
                    int aacbitrate = 64000;
                    int channelCount = 2;
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            aacbitrate = inputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    encoderFormat = new MediaFormat();
                    encoderFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, aacbitrate);
                    encoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                    encoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                    // KEY_MAX_INPUT_SIZE asks for encoder input buffers of 10240 bytes, and each
                    // decoded chunk copied in transcode() has to fit one.
                    encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10240);
                    encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                    // An error creating or starting the encoder falls to the outer catch, which
                    // releases everything and returns false.
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.release();
            return false;
        }
        // prepared is set only here, after every step has succeeded.
        this.prepared = true;
        return true;
    }

    /**
     * Stops and frees the extractor, decoder and encoder in that order. Everything sits in one try
     * block, so an exception from one stop or release skips the objects after it.
     */
    public void release() {
        try {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            inputFormat = null;
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            encoderFormat = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(ConvertListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Blocks on the calling thread until the conversion ends. Only the last directory level is
     * created, so the output's grandparent must already exist.
     */
    public boolean start() {
        if (!this.prepared) {
            return false;
        }
        String parentPath = this.outputPath.substring(0, this.outputPath.lastIndexOf('/'));
        File dir = new File(parentPath);
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Set before dispatch, so a stop() that runs after this point ends whichever loop is
        // active.
        running = true;

        // Example: AAC output from an AAC source with cutting on is not passthrough, so it goes to
        // remux(true); a non-AAC source goes to transcode().
        if (isAac) {
            if (isPassthrough) {
                return remux(false);
            } else if (isAacSource) {
                return remux(true);
            }
        }
        return transcode();
    }

    /**
     * Safe to call while start() is blocking on another thread. Clearing running ends the loops,
     * and the running helper is told to stop. Nulling audioProcessor makes a later WAV step in
     * transcode() be skipped.
     */
    public void stop() {
        running = false;
        if (audioProcessor != null) {
            try {
                audioProcessor.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            audioProcessor = null;
        }
        AudioNativeUtils saver = nativeUtils;
        if (saver != null) {
            saver.stopSave(0);
            nativeUtils = null;
        }
    }
}
