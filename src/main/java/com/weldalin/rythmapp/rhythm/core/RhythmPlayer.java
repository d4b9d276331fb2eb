package com.weldalin.rythmapp.rhythm.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.rhythm.audio.AudioEncoder;
import com.weldalin.rythmapp.rhythm.audio.MediaMuxerWrapper;
import com.weldalin.rythmapp.rhythm.audio.RecordMode;
import com.weldalin.rythmapp.rhythm.audio.VideoEncoder;
import com.weldalin.rythmapp.rhythm.effect.Effect;
import com.weldalin.rythmapp.rhythm.particle.bean.Particle;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleData;
import com.weldalin.rythmapp.rhythm.scene.ParticleBase;
import com.weldalin.rythmapp.rhythm.scene.RhythmData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a look over a photo to a music range: AudioPlayer plays the music and tells its loudness
 * (the beats), the view's RhythmRender draws the photo with the look's RhythmData, and each frame
 * moves the look on by the music's clock. The preview loops the range. startExport plays the range
 * once more while each frame is also painted onto a VideoEncoder's surface and the music is
 * encoded from its file by an AudioEncoder, both into an MP4 (MediaMuxerWrapper) under
 * basePath + package + "/myvideo/".
 */
public class RhythmPlayer implements AudioPlayer.PlaybackListener {

    public interface PlayerListener {
        /** How far the range has played, 0..1. */
        void onProgressChanged(float progress);

        void onFrameRendered();

        void onSaveFinished(String path);

        /** The export could not start, or ended without a picture in the file, which is deleted. */
        void onSaveFailed();
    }

    private static final int EXPORT_WIDTH = 720, EXPORT_HEIGHT = 1280;

    private final RhythmSurfaceView surfaceView;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioPlayer audioPlayer = new AudioPlayer();
    private PlayerListener listener;
    private RhythmData data;
    private Particle particle;
    private String musicUrl, imagePath, loadedPath;
    private int startMs, endMs;
    private volatile boolean playing;
    private long playStartedAt;

    private volatile boolean exporting;
    private MediaMuxerWrapper muxer;
    private VideoEncoder videoEncoder;
    private String exportPath;
    private Thread exportThread;

    public RhythmPlayer(RhythmSurfaceView surfaceView, Context context) {
        this.surfaceView = surfaceView;
        this.context = context;
        surfaceView.getRhythmRender().setFrameListener(new Runnable() {
            @Override
            public void run() {
                // while exporting, the export's frames move the look on
                if (!exporting) {
                    onFrame();
                }
            }
        });
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the look over the image from startMs to endMs of the music.
     *
     * @param export whether this run is the one being exported
     */
    public void play(Particle particle, String musicUrl, int startMs, int endMs, String imagePath, boolean export) {
        audioPlayer.release();
        this.particle = particle;
        this.musicUrl = musicUrl;
        this.startMs = startMs;
        this.endMs = Math.max(startMs, endMs);
        this.imagePath = imagePath;
        if (!TextUtils.equals(imagePath, loadedPath)) {
            loadedPath = imagePath;
            Bitmap bitmap = TextUtils.isEmpty(imagePath) ? null : BitmapFactory.decodeFile(imagePath);
            surfaceView.setBaseBitmap(bitmap);
        }
        data = createRhythm(particle);
        surfaceView.setRhythm(data, true);
        playing = true;
        playStartedAt = System.currentTimeMillis();
        audioPlayer.play(musicUrl, context, this, this.startMs, this.endMs);
    }

    /** The look's effect and emitters, as EffectFactory makes them. */
    RhythmData createRhythm(Particle particle) {
        Effect effect = null;
        List<ParticleBase> emitters = new ArrayList<>();
        if (particle != null) {
            effect = EffectFactory.createEffect(particle.getEffect());
            if (particle.getParticles() != null) {
                for (ParticleData pd : particle.getParticles()) {
                    ParticleBase emitter = EffectFactory.createParticle(context, pd);
                    if (emitter != null) {
                        emitters.add(emitter);
                    }
                }
            }
        }
        return new RhythmData(effect, emitters);
    }

    public void pause() {
        playing = false;
        audioPlayer.release();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Stops playing; with cancel an export under way is dropped. The player can play again. */
    public void release(boolean cancel) {
        pause();
        if (exporting) {
            stopExport(!cancel);
        }
    }

    /** In ms of the music: the music player's place once it plays, else the time since play. */
    public int getCurrentPosition() {
        if (audioPlayer.isPrepared()) {
            return audioPlayer.getPosition();
        }
        return startMs + (int) (System.currentTimeMillis() - playStartedAt);
    }

    public void setFilter(int filter) {
        surfaceView.getRhythmRender().setFilter(filter);
    }

    public int getFilterType() {
        return surfaceView.getRhythmRender().getFilter();
    }

    /** Moves the look on to the music's clock and tells the listener; on the drawing thread. */
    private void onFrame() {
        RhythmData d = data;
        if (!playing || d == null) {
            return;
        }
        int position = getCurrentPosition();
        d.update((position - startMs) / 1000f);
        final float progress = endMs > startMs ? Math.min(1f, (float) (position - startMs) / (endMs - startMs)) : 0f;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgressChanged(progress);
                    listener.onFrameRendered();
                }
            }
        });
    }

    public void startExport() {
        release(true);
        File dir = new File(MusicPathResolver.basePath + context.getPackageName() + "/myvideo/");
        dir.mkdirs();
        exportPath = new File(dir, "rhythm_" + System.currentTimeMillis() + ".mp4").getPath();
        try {
            muxer = new MediaMuxerWrapper(exportPath);
            videoEncoder = new VideoEncoder(muxer, null, EXPORT_WIDTH, EXPORT_HEIGHT, RecordMode.MEDIA_RECORD);
            if (!TextUtils.isEmpty(musicUrl)) {
                new AudioEncoder(muxer, null, RecordMode.MEDIA_RECORD, musicUrl, false, context, startMs);
            }
            muxer.prepare();
            muxer.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            if (muxer != null) {
                muxer.stop();
            }
            muxer = null;
            videoEncoder = null;
            new File(exportPath).delete();
            if (listener != null) {
                listener.onSaveFailed();
            }
            return;
        }
        exporting = true;
        play(particle, musicUrl, startMs, endMs, imagePath, true);
        exportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                exportFrames();
            }
        }, "RhythmExport");
        exportThread.start();
    }

    /** Paints a frame onto the encoder's surface every 40 ms (25 fps) while exporting. */
    private void exportFrames() {
        RhythmRender render = surfaceView.getRhythmRender();
        // stopExport clears the fields while a frame may be under way
        final MediaMuxerWrapper m = muxer;
        final VideoEncoder encoder = videoEncoder;
        while (exporting) {
            long begin = System.currentTimeMillis();
            Surface surface = encoder.getInputSurface();
            if (surface != null) {
                try {
                    Canvas canvas = Build.VERSION.SDK_INT >= 23 ? surface.lockHardwareCanvas() : surface.lockCanvas(null);
                    onFrame();
                    render.drawFrame(canvas, EXPORT_WIDTH, EXPORT_HEIGHT);
                    surface.unlockCanvasAndPost(canvas);
                    m.frameAvailable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Ends the export: a cancel stops the encoders now; a finished one is released not now, so the
     * audio encoder writes the music up to this time before its track ends. It is told to the
     * listener once the muxer has stopped, as a failure when no video sample reached the file.
     */
    private void stopExport(final boolean finished) {
        exporting = false;
        final MediaMuxerWrapper m = muxer;
        muxer = null;
        videoEncoder = null;
        if (m == null) {
            return;
        }
        if (finished) {
            m.release(false);
        } else {
            m.stop();
        }
        final String path = exportPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (m.isStarted()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!finished || m.getVideoSampleCount() == 0) {
                    new File(path).delete();
                    if (finished) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSaveFailed();
                                }
                            }
                        });
                    }
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSaveFinished(path);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onVolume(float volume) {
        RhythmData d = data;
        if (d != null) {
            d.onVolume(volume);
        }
    }

    @Override
    public void onFftData(byte[] bytes) {
    }

    /** The range has played (Timer thread): an export ends, the preview starts the range again. */
    @Override
    public void onFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (exporting) {
                    pause();
                    stopExport(true);
                } else if (playing) {
                    play(particle, musicUrl, startMs, endMs, imagePath, false);
                }
            }
        });
    }
}
