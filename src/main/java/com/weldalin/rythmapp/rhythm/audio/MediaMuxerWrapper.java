/*
 * Writes encoded samples from at most one video and one audio encoder into an MPEG-4 file through
 * MediaMuxer. Encoders register with addEncoder, then each calls addTrack and onEncoderStarted.
 * The muxer starts once the active count equals the registered count, and threads waiting on this
 * object are woken. Samples pass through writeSampleData while any encoder is active, and the last
 * onEncoderStopped stops and releases the muxer.
 */
package com.weldalin.rythmapp.rhythm.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxer for audio/video recording
 */
public class MediaMuxerWrapper extends MuxerBase {


	private final MediaMuxer muxer;		// API >= 18
	private String outputPath;
	private int videoTrack = -1;
	private int videoSampleCount;
	
	/**
	 * The argument is the output file path, and the MediaMuxer is created on it at once in MPEG-4
	 * format.
	 */
	public MediaMuxerWrapper(String ext) throws IOException {
		super();
		this.outputPath = ext;
		muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	@Override
	void addEncoder(Encoder encoder) {
		if (encoder instanceof VideoEncoder) {
			if (videoEncoder != null)
				throw new IllegalArgumentException("Video encoder already added.");
			videoEncoder = encoder;
		} else if (encoder instanceof AudioEncoder) {
			if (audioEncoder != null)
				throw new IllegalArgumentException("Audio encoder already added.");
			audioEncoder = encoder;
		} else
			throw new IllegalArgumentException("unsupported encoder");
		// The count is rebuilt from the two slots instead of incremented, so after a successful
		// add it is 1 or 2.
		encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
	}

	@Override
	synchronized int addTrack(MediaFormat format) {
		// MediaMuxer accepts tracks only before start, so a format that arrives late is refused.
		if (started)
			throw new IllegalStateException("muxer already started");
		final int track = muxer.addTrack(format);
		// The video track index is kept so writeSampleData can count video samples.
		if (format.getString(MediaFormat.KEY_MIME).startsWith("video/"))
			videoTrack = track;
		return track;
	}

	@Override
	public synchronized boolean isStarted() {
		return started;
	}

	@Override
	public void prepare() {
		if (videoEncoder != null)
			videoEncoder.prepare();
		if (audioEncoder != null)
			audioEncoder.prepare();
	}
	
	@Override
	synchronized void removeEncoder() {
		// Example: two encoders are registered and one has started. Removing the other drops the
		// count to 1, which equals the active count, so the muxer starts with the remaining track.
		encoderCount--;
		if ((encoderCount > 0) && (activeEncoderCount == encoderCount)) {
			muxer.start();
			started = true;
			notifyAll();
		}
	}

	@Override
	synchronized boolean onEncoderStarted() {
		activeEncoderCount++;
		// With two encoders, the first call returns false and the second starts the muxer.
		if ((encoderCount > 0) && (activeEncoderCount == encoderCount)) {
			muxer.start();
			started = true;
			notifyAll();
		}
		return started;
	}

	/** Starts both encoders' recording, after prepare. */
	public void startRecording() {
		if (videoEncoder != null)
			videoEncoder.startRecording();
		if (audioEncoder != null)
			audioEncoder.startRecording();
	}

	/** Tells the video encoder that a frame was drawn onto its input surface. */
	public void frameAvailable() {
		if (videoEncoder != null)
			videoEncoder.signal();
	}

	@Override
	public void stop() {
		if (videoEncoder != null)
			videoEncoder.stop();
		if (audioEncoder != null)
			audioEncoder.stop();
	}

	@Override
	synchronized boolean onEncoderStopped() {
		activeEncoderCount--;
		// Only the stop of the last active encoder ends the muxer. Stop is skipped if the muxer
		// never started, but release always runs then.
		final boolean isStopped = (encoderCount > 0) && (activeEncoderCount <= 0);
		if (isStopped) {
			if (started)
				muxer.stop();
			muxer.release();
			started = false;
		}
		return isStopped;
	}

	/**
	 * request Stop recording
	 * 停止录制
	 */
	@Override
	public boolean release(boolean ok) {
		if (videoEncoder != null) {
			videoEncoder.release(ok);
		}
		videoEncoder = null;
		boolean res = true;
		if (audioEncoder != null) {
			res = audioEncoder.release(ok);
		}
		// The audio slot is cleared only when its release reports success, and that result goes
		// back to the caller.
		if (res) {
			audioEncoder = null;
		}

		return res;

	}

	@Override
	synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
		// Once every encoder has stopped, samples are dropped, because the last onEncoderStopped
		// has already released the muxer.
		if (activeEncoderCount > 0) {
			muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
			if (trackIndex == videoTrack)
				videoSampleCount++;
		}
	}

	/** The video samples written so far; none means the recording holds no picture. */
	public synchronized int getVideoSampleCount() {
		return videoSampleCount;
	}

}
