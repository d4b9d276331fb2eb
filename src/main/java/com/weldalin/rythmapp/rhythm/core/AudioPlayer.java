/*
 * Plays one audio URL with MediaPlayer. A Visualizer on the same audio session streams FFT data to
 * a listener, along with a loudness value taken from one FFT bin. play tears down the previous
 * player and equalizer and hands the previous Visualizer to a single-thread executor for release.
 * It then builds new effects and prepares asynchronously. When prepared, it seeks to the start
 * position, plays, and arms a timer that reports completion after the clip length, capped at 25
 * seconds.
 */
package com.weldalin.rythmapp.rhythm.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioPlayer {

    private MediaPlayer player;
    private Visualizer visualizer;
    private Visualizer oldVisualizer;
    private Equalizer equalizer;
    private boolean prepared = false;
    private float level;
    private long startTime = 0;
    private Timer timer;
    /**
     * Old Visualizers are released here, off the calling thread, one at a time in the order
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public int getPosition() {
        // Until preparation finishes, the position reads 0 without querying the player.
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPlaying() {

        return (player != null && player.isPlaying());
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void play(final String url, Context context, final PlaybackListener listener, final int startPosition, final int endPosition) {
        try {
            // Cleared first, so isPrepared reports false until the new source is prepared. This
            // holds even for an empty URL, which returns and leaves the old player in place.
            prepared = false;
            level = 0;

            if (TextUtils.isEmpty(url)) {
                return;
            }

            if (player != null) {
                player.release();
                player = null;
            }
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            player = new MediaPlayer();
            player.setDataSource(url);

            try {
                // The old Visualizer goes into a final local before the field is overwritten; its
                // release runs later on the executor.
                oldVisualizer = visualizer;
                final Visualizer toRelease = oldVisualizer;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (toRelease != null) {
                                toRelease.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                oldVisualizer = null;
            }
            visualizer = new Visualizer(player.getAudioSessionId());
            // Index 1 of getCaptureSizeRange is the largest capture size the device allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            startTime = System.currentTimeMillis();
            // Captures at half the maximum rate, with waveform capture off and FFT capture on.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                    if (listener != null) {
                        // Bytes 4 and 5 are the real and imaginary parts of FFT bin 2, and their
                        // magnitude is scaled by 128. For example, 30 and 40 give 50, so volume is
                        // about 0.39. -128 and -128 give about 1.41, so values can exceed 1.
                        float volume = (float) (Math.hypot(bytes[4], bytes[5]));
                        if (volume < 0) volume = 127;
                        volume = volume / 128f;

                        listener.onVolume(volume);
                        listener.onFftData(bytes);
                    }
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            visualizer.setEnabled(true);

            // Priority 0 on the player's session; no band levels are set here.
            equalizer = new Equalizer(0, player.getAudioSessionId());
            equalizer.setEnabled(true);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    // Seek and start happen here because MediaPlayer allows neither before
                    // preparation completes.
                    player.seekTo(startPosition);
                    player.start();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    // The delay is the clip length capped at 25 s. Start 10000 with end 50000
                    // gives 25000 ms; end 20000 gives 10000 ms. endPosition must not be below
                    // startPosition, since Timer.schedule rejects a negative delay. onFinished
                    // fires on the Timer's thread whatever the playback state.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinished();
                            }
                        }
                    }, endPosition - startPosition > 25 * 1000 ? 25 * 1000 : endPosition - startPosition);
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("tag", "error:" + what + "  " + extra);
                    // Returning false makes MediaPlayer go on to call the completion listener
                    // after an error.
                    return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

            player.prepareAsync();

        } catch (Exception e) {
            // Any setup failure frees everything created so far through release.
            e.printStackTrace();
            release();
        }
    }

    public void release() {

        try {
            // Each resource is freed in its own try block, so one failure does not skip the rest.
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            player = null;
        }

        try {
            oldVisualizer = visualizer;
            // captured locally, the field is cleared below before the task runs
            final Visualizer toRelease = oldVisualizer;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (toRelease != null) {
                            toRelease.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            oldVisualizer = null;
        }

        try {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Cancelling drops a pending onFinished that has not fired yet.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onFinished runs on the Timer's thread. onVolume and onFftData come from the Visualizer
     * capture callback, volume first.
     */
    public interface PlaybackListener {
        void onVolume(float volume);

        void onFftData(byte[] bytes);

        void onFinished();
    }
}
