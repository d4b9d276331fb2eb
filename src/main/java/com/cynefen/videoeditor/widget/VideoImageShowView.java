/*
 * Drives a preview timeline from a main-thread Handler: each tick adds the real time elapsed since
 * the last tick to curPlayMs and hands the new position to moveTo. moveTo is the single place that
 * pushes a position to the InputOperator, the function filters, the music, the listeners and the
 * GL surface. The music player is mapped onto the timeline through a cut range and an optional
 * loop, and is corrected only at its end or on a wrap. Fit, blur and background setters write
 * through to every InputRes. getOutputParam gathers all of this state for the export.
 * setInputOperator must come first; until then the total is 0 and play does nothing.
 */
package com.cynefen.videoeditor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cynefen.slideshow.sticker.GifSticker;
import com.cynefen.videoeditor.resouce.InputRes;
import com.weldalin.rythmapp.R;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.GPUVideoView;
import org.cynefen.lib.filter.gpu.video.ICapture;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;
import org.nordavia.lib.sticker.core.StickerBaseRes;
import org.nordavia.lib.sticker.drawonview.DMStickerCanvasView;
import org.nordavia.lib.sticker.export.ExportedSticker;
import org.nordavia.lib.stickerbase.core.StickerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import video.editor.core.operator.InputOperator;
import video.sticker.core.event.StickerEvents;

/**
 * The editors' preview player: a timeline clock over the InputOperator's total duration, the
 * music track (MediaPlayer), volumes, the fit/blur/background/ratio state written to every input,
 * and the filters, effects, magic tracks and stickers that the export reads.
 * <p>
 * Drawing: the GLSurfaceView's renderer only clears to the background colour. Frames are not
 * decoded (no MediaCodec) and the filter, effect and particle layers are not drawn; the renderer
 * of the original preview is not rebuilt. {@link #capture()} hands on a frame of that colour.
 * Stickers are drawn, and moved by touch, on the sticker canvas over the surface.
 */
public class VideoImageShowView extends FrameLayout {
    public static final int STATE_PAUSED = 0;
    public static final int STATE_PLAYING = 1;
    /**
     * The clock advances by measured elapsed time, not by this value, so a late tick does not slow
     * the timeline.
     */
    private static final int FRAME_MS = 40;

    /** Told of the timeline position while playing and after programmatic seeks. */
    public interface PlayTimeListener {
        void onPlayTimeChanged(int ms);
    }

    /** Told when the preview's undo button is tapped. */
    public interface MagicOpListener {
        void removeEffect();
    }

    /** Finger strokes on the preview while magic is enabled; coordinates are pixels of the surface. */
    public interface FingerClickListener {
        void onFingerDown(float x, float y);

        void onFingerDrag(float fromX, float fromY, float toX, float toY);

        void onFingerUp();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GLSurfaceView surfaceView;
    private final FrameLayout stickerLayer;
    private final DMStickerCanvasView stickerCanvas;
    private final View undoButton;
    private final View sizeButton;
    /**
     * Volatile because onDrawFrame reads it on the GL thread while setters write it on the main
     * thread.
     */
    private volatile int bgColor = Color.BLACK;

    private InputOperator inputOperator;
    private boolean playing;
    private int curPlayMs;
    /**
     * Uptime of the last clock tick; the next tick adds the gap since then.
     */
    private long lastTickTime;

    private MediaPlayer musicPlayer;
    private String musicPath;
    private int audioStartTime;
    /**
     * -1, or any value not above audioStartTime, makes musicPositionAt use the file's full
     * duration as the end.
     */
    private int audioEndTime = -1;
    /**
     * The music position set at the last sync or tick; followMusic sees a smaller new position as
     * a loop wrap.
     */
    private int lastMusicPosition;
    private boolean cycleAudio;
    private float videoVolume = 1.0f;
    private float audioVolume = 1.0f;

    private int fitState;
    private int blurSize;
    private int ratioWidth;
    private int ratioHeight;
    private int containerWidth;

    private final List<FunctionFilter> functionFilters = new ArrayList<>();
    private SpecialEffectShowManager specialEffectShowManager;
    private MagicFingerManager magicFingerManager;
    private StickerManager stickerManager;
    private boolean magicEnabled;
    private float lastFingerX;
    private float lastFingerY;
    private int nextStickerId = 1;

    private ICapture iCapture;
    private PlayTimeListener playTimeListener;
    private StickerEvents.OnStickerChangedListener stickerChangedListener;
    private MagicOpListener barCommonCallback;
    private GPUVideoView.GLViewListener magicOpListener;
    private FingerClickListener fingerClickListener;

    /**
     * Posted on the main looper every FRAME_MS while playing. Example: curPlayMs 9980, total 10000
     * and a tick 45 ms late give next 10025, so the clock stops at exactly 10000 and pauses.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that was already queued when pause ran.
            if (!playing) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            int next = curPlayMs + (int) (now - lastTickTime);
            lastTickTime = now;
            if (next >= getTotalTimeMs()) {
                moveTo(getTotalTimeMs(), true);
                pause();
                return;
            }
            moveTo(next, true);
            // Re-posts itself only while the end has not been reached, so the chain ends at the
            // end of the timeline or at pause.
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public VideoImageShowView(Context context) {
        this(context, null);
    }

    public VideoImageShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this FrameLayout, and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.preview_video_image_show_view, this, true);
        surfaceView = findViewById(R.id.preview_surface);
        stickerLayer = findViewById(R.id.preview_sticker_layer);
        stickerCanvas = findViewById(R.id.preview_sticker_canvas);
        stickerCanvas.startRender();
        undoButton = findViewById(R.id.preview_undo);
        sizeButton = findViewById(R.id.preview_size);
        // The GLES 2 context must be requested before setRenderer, which starts the GL thread.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl,
                                         javax.microedition.khronos.egl.EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
                // The volatile colour is read once, so all four channels come from the same value.
                int color = bgColor;
                GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
                        Color.blue(color) / 255f, Color.alpha(color) / 255f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        // With this render mode a frame is drawn only on requestRender, which moveTo and the
        // setters below call.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches go to onFingerTouch, which consumes them only while magic drawing is on.
                return onFingerTouch(v, event);
            }
        });
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barCommonCallback != null) {
                    barCommonCallback.removeEffect();
                }
            }
        });
        sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (magicOpListener != null) {
                    magicOpListener.showEffectBar();
                }
            }
        });
    }

    // ---- input and timeline ----

    public void setInputOperator(InputOperator operator) {
        inputOperator = operator;
        if (operator != null) {
            operator.setGLView(surfaceView);
            // The operator's total is recomputed before the first moveTo, so getTotalTimeMs
            // already has the new length.
            operator.updateTimeline();
            InputRes first = operator.getInputRes(0);
            if (first != null) {
                fitState = first.fitType;
                // A first clip without blur gives blur size 0, the same value setBlurSize uses for
                // the background colour.
                blurSize = first.blurBackground ? first.blurRadius : 0;
                bgColor = first.backgroundColor;
            }
        }
        // release frees the player but keeps musicPath, so a music track survives a change of
        // input and is reopened here.
        if (musicPath != null && musicPlayer == null) {
            openMusic();
        }
        // Starts the new input at 0 and tells the PlayTimeListener.
        moveTo(0, true);
    }

    public InputOperator getInputOperator() {
        return inputOperator;
    }

    public int getTotalTimeMs() {
        // 0 without an operator, which makes play return at once and seekTo clamp every position
        // to 0.
        return inputOperator == null ? 0 : inputOperator.getTotalDuration();
    }

    public int getCurPlayMs() {
        return curPlayMs;
    }

    /** Re-reads the inputs' lengths after the timeline was edited; the position is kept in range. */
    public void refresh() {
        if (inputOperator != null) {
            inputOperator.updateTimeline();
        }
        // Clamps through seekTo: with curPlayMs 8000 and a total shrunk to 5000, the position
        // becomes 5000 and the PlayTimeListener is told.
        seekTo(curPlayMs, false);
    }

    public void updateInput(InputRes res) {
        refresh();
    }

    // ---- playback ----

    public boolean isPlaying() {
        return playing;
    }

    /** Starts the clock; at the end of the timeline it starts again from 0. */
    public void play() {
        int total = getTotalTimeMs();
        // Returning when already playing keeps a second clockTick from being posted, which would
        // make the timeline run twice as fast.
        if (playing || total <= 0) {
            return;
        }
        // At or past the end, play restarts from 0.
        if (curPlayMs >= total) {
            moveTo(0, true);
        }
        playing = true;
        // Set before the first tick is posted, so that tick measures from now and not from an old
        // time.
        lastTickTime = SystemClock.uptimeMillis();
        handler.postDelayed(clockTick, FRAME_MS);
        // Runs after playing is set, so syncMusic starts the player instead of pausing it.
        syncMusic();
        if (stickerChangedListener != null) {
            stickerChangedListener.onPlayStart();
            stickerChangedListener.onPlayStateChanged(STATE_PLAYING);
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        // Cleared before syncMusic, so the music is paused rather than started.
        playing = false;
        handler.removeCallbacks(clockTick);
        syncMusic();
        if (stickerChangedListener != null) {
            stickerChangedListener.onPlayStop();
            stickerChangedListener.onPlayStateChanged(STATE_PAUSED);
        }
    }

    /** Plays the timeline and the music from their starts. */
    public void replay() {
        // byUser is false, so the PlayTimeListener is told of the jump to 0 before playback
        // starts.
        seekTo(0, false);
        play();
    }

    /**
     * Moves to {@code ms}, kept within 0..total. A seek made by the user comes from a bar that
     * already shows it, so only other seeks are reported to the PlayTimeListener.
     */
    public void seekTo(int ms, boolean byUser) {
        // Example: with total 10000, seekTo(-50) moves to 0 and seekTo(12000) moves to 10000.
        moveTo(Math.max(0, Math.min(ms, getTotalTimeMs())), !byUser);
        // Unlike moveTo, a seek always re-seeks the music, playing or paused.
        syncMusic();
    }

    /**
     * Does no clamping; every caller passes a position already in 0..total.
     */
    private void moveTo(int ms, boolean notifyTime) {
        curPlayMs = ms;
        if (inputOperator != null) {
            inputOperator.setCurrentPosition(ms);
        }
        for (FunctionFilter filter : functionFilters) {
            filter.setCurrentTime(ms);
        }
        // While playing, the music runs on its own clock and is only corrected at its end or its
        // loop.
        if (playing) {
            followMusic();
        }
        if (notifyTime && playTimeListener != null) {
            playTimeListener.onPlayTimeChanged(ms);
        }
        // The sticker listener gets every move, whether or not notifyTime is set.
        if (stickerChangedListener != null) {
            stickerChangedListener.onStickerProgress(ms);
        }
        surfaceView.requestRender();
    }

    /** Stops the clock and frees the music player; the music settings stay for the next input. */
    public void release() {
        // Pauses first, so the clock is removed and the music is paused before the player is
        // freed.
        pause();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public void destroy() {
        release();
        // Clears every runnable still posted to this handler, not only clockTick.
        handler.removeCallbacksAndMessages(null);
        playTimeListener = null;
        stickerChangedListener = null;
        barCommonCallback = null;
        magicOpListener = null;
        fingerClickListener = null;
        iCapture = null;
    }

    // ---- audio ----

    /** Both volumes are 0..100. */
    public void setVolume(int video, int music) {
        // Example: 50 becomes 0.5, the 0..1 scale MediaPlayer takes. videoVolume is only kept for
        // getOutputParam.
        videoVolume = video / 100f;
        audioVolume = music / 100f;
        if (musicPlayer != null) {
            musicPlayer.setVolume(audioVolume, audioVolume);
        }
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    /** A null path removes the music. endMs -1 plays to the end of the file. */
    public void setMusic(String path, int startMs, int endMs) {
        // The old player is freed before the path changes, so two tracks never play at once.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        musicPath = path;
        audioStartTime = startMs;
        audioEndTime = endMs;
        if (path != null) {
            openMusic();
        }
    }

    private void openMusic() {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(musicPath);
            // Prepares synchronously on the calling thread.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            // musicPath is cleared on failure, so setInputOperator does not retry the file and
            // getOutputParam exports no music path.
            musicPath = null;
            return;
        }
        player.setVolume(audioVolume, audioVolume);
        musicPlayer = player;
        // The new player is put at the music position for the current timeline time straight away.
        syncMusic();
    }

    public void setCycleAudio(boolean cycle) {
        cycleAudio = cycle;
    }

    public void setAudioStartTime(int ms) {
        // Only stores the value; the player moves to it at the next syncMusic, from a seek, play,
        // pause or followMusic.
        audioStartTime = ms;
    }

    public void setmAudioEndTime(int ms) {
        audioEndTime = ms;
    }

    public int getmAudioStartTime() {
        return audioStartTime;
    }

    public int getmAudioEndTime() {
        return audioEndTime;
    }

    /** The music position for timeline time {@code ms}, or -1 when the music has ended. */
    private int musicPositionAt(int ms) {
        // Both callers check musicPlayer first. Example: start 2000, end -1, file 30000 ms gives
        // range 28000; ms 5000 maps to 7000; ms 30000 gives -1 without looping and 2000 + 2000 =
        // 4000 with looping.
        int end = audioEndTime > audioStartTime ? audioEndTime : musicPlayer.getDuration();
        int range = end - audioStartTime;
        // A range of 0 or less happens when the cut starts at or past the end of the file.
        if (range <= 0 || (ms >= range && !cycleAudio)) {
            return -1;
        }
        return audioStartTime + ms % range;
    }

    private void syncMusic() {
        if (musicPlayer == null) {
            return;
        }
        int position = musicPositionAt(curPlayMs);
        lastMusicPosition = position;
        // A position of -1 means the music has ended, so the player is not seeked.
        if (position >= 0) {
            musicPlayer.seekTo(position);
        }
        // Starts only when both the timeline plays and the music still has time left; otherwise a
        // running player is paused.
        if (playing && position >= 0) {
            musicPlayer.start();
        } else if (musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    /** While playing: stops the music at its end, or starts it over when it loops. */
    private void followMusic() {
        if (musicPlayer == null) {
            return;
        }
        int position = musicPositionAt(curPlayMs);
        // Example with start 2000 and range 28000: ms 27990 maps to 29990 and the next tick at
        // 28030 maps to 2030, smaller than before, so syncMusic seeks back to the loop start; a -1
        // pauses the music instead.
        if (position < 0 || position < lastMusicPosition) {
            syncMusic();
        }
        lastMusicPosition = position;
    }

    // ---- geometry and background ----

    public void setContainerWidthAndHeight(int width) {
        containerWidth = width;
        // Example: width 1080 at 16:9 gives 1080 * 9 / 16 = 607 after integer division; without a
        // ratio the frame is square.
        int height = ratioWidth > 0 ? width * ratioHeight / ratioWidth : width;
        // The surface and the sticker layer get the same size and centre, so sticker pixels line
        // up with the preview.
        surfaceView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
        stickerLayer.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    /** Fit state 1 keeps the inputs' own ratio, 6 is 16:9. */
    public void setFitState(int state) {
        fitState = state;
        // States other than 1 and 6 keep whatever ratio is already set, which is how applyRatio
        // passes its own ratio through.
        if (state == 6) {
            ratioWidth = 16;
            ratioHeight = 9;
        } else if (state == 1) {
            ratioWidth = 0;
            ratioHeight = 0;
        }
        if (inputOperator != null) {
            for (InputRes res : inputOperator.getInputResList()) {
                // Every clip gets the same fit, so the export sees one fit for the whole timeline.
                res.fitType = state;
            }
        }
        surfaceView.requestRender();
    }

    public int getFitState() {
        return fitState;
    }

    /** Shows the inputs in a width:height frame that is containerWidth wide. */
    public void applyRatio(int state, int containerWidth, int width, int height) {
        // The ratio is stored before setFitState, which overrides it for states 1 and 6:
        // applyRatio(6, w, 4, 3) ends at 16:9.
        ratioWidth = width;
        ratioHeight = height;
        setFitState(state);
        setContainerWidthAndHeight(containerWidth);
    }

    /** A blur size above 0 blurs the inputs' backgrounds; 0 shows the background colour. */
    public void setBlurSize(int size) {
        blurSize = size;
        if (inputOperator != null) {
            for (InputRes res : inputOperator.getInputResList()) {
                // Size 0 turns blur off on every clip, leaving the background colour.
                res.blurBackground = size > 0;
                res.blurRadius = size;
            }
        }
        surfaceView.requestRender();
    }

    public int getBlurSize() {
        return blurSize;
    }

    /** A background colour replaces the blur. */
    public void setBgColor(int color) {
        bgColor = color;
        if (inputOperator != null) {
            for (InputRes res : inputOperator.getInputResList()) {
                res.backgroundColor = color;
            }
        }
        // Clears the blur on every clip, which also requests the render that shows the new colour.
        setBlurSize(0);
    }

    /** The sticker canvas; the stickers' matrices map to its pixels. */
    public DMStickerCanvasView getSfcView_faces() {
        return stickerCanvas;
    }

    // ---- effects and filters ----

    public SpecialEffectShowManager getSpecialEffectShowManager() {
        return specialEffectShowManager;
    }

    public void setSpecialEffectShowManager(SpecialEffectShowManager manager) {
        specialEffectShowManager = manager;
    }

    public void refreshEffects() {
        surfaceView.requestRender();
    }

    public void setEffectBackVisibility(int visibility) {
        undoButton.setVisibility(visibility);
    }

    public void setFilterBackVisibility(int visibility) {
        undoButton.setVisibility(visibility);
    }

    public void addFunctionFilter(FunctionFilter filter) {
        // A new filter is set to the current time before it joins the list, so it starts in step
        // with the timeline.
        filter.setCurrentTime(curPlayMs);
        functionFilters.add(filter);
        surfaceView.requestRender();
    }

    public void removeLastFilter() {
        if (!functionFilters.isEmpty()) {
            // Filters are undone newest first.
            functionFilters.remove(functionFilters.size() - 1);
            surfaceView.requestRender();
        }
    }

    // ---- magic ----

    public MagicFingerManager getMagicFingerManager() {
        return magicFingerManager;
    }

    public void setMagicFingerManager(MagicFingerManager manager) {
        magicFingerManager = manager;
    }

    /**
     * Runs on the GL thread (through InputOperator.queueEvent).
     */
    public void addParticleTrack(ParticleTrack track) {
        // The view size is only set on a track that is actually added; a null or already present
        // track is skipped, yet a render is still requested.
        if (track != null && magicFingerManager != null && !magicFingerManager.getTracks().contains(track)) {
            track.setViewSize(surfaceView.getWidth(), surfaceView.getHeight());
            magicFingerManager.getTracks().add(track);
        }
        surfaceView.requestRender();
    }

    public void undoMagic() {
        if (magicFingerManager != null && magicFingerManager.getTrackCount() > 0) {
            // Tracks are undone newest first.
            magicFingerManager.getTracks().remove(magicFingerManager.getTrackCount() - 1);
            surfaceView.requestRender();
        }
    }

    public void setMagicEnabled(boolean enabled) {
        magicEnabled = enabled;
    }

    /** Ends finger drawing; the tracks stay in the MagicFingerManager for the export. */
    public void releaseMagic() {
        magicEnabled = false;
        View sizeBar = findViewById(R.id.effect_size_bar);
        sizeBar.setVisibility(GONE);
    }

    public void setMagicButtonsVisibility(int undoVisibility, int sizeVisibility) {
        undoButton.setVisibility(undoVisibility);
        sizeButton.setVisibility(sizeVisibility);
    }

    private boolean onFingerTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed while magic is off, no listener is set or
        // the view has no size yet.
        if (!magicEnabled || fingerClickListener == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingerClickListener.onFingerDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags from the previous event's point; since the point is stored after a down
                // too, the first drag starts where the finger went down.
                fingerClickListener.onFingerDrag(lastFingerX, lastFingerY, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fingerClickListener.onFingerUp();
                break;
            default:
                break;
        }
        lastFingerX = x;
        lastFingerY = y;
        // Consuming the down event is what makes the view receive the following move and up
        // events.
        return true;
    }

    // ---- stickers ----

    public StickerManager getStickerManager() {
        return stickerManager;
    }

    public void setStickerManager(StickerManager manager) {
        stickerManager = manager;
    }

    public int getStickerCount() {
        return stickerManager == null ? 0 : stickerManager.getCount();
    }

    /**
     * A GIF sticker for the file at {@code path}, or null when there is no such image file. Its
     * first frame is put on the sticker canvas, at the top left; the sticker shares its matrix
     * with the canvas item, so moving it there moves it in the export.
     */
    public StickerBaseRes createSticker(int type, String path) {
        // The file check comes before decoding, so a missing path returns null without a decode
        // attempt.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            return null;
        }
        // Skips ids the manager already holds: with ids 1 and 2 taken and nextStickerId 1, the
        // sticker gets 3 and the counter ends at 4.
        while (stickerManager != null && stickerManager.findById(nextStickerId) != null) {
            nextStickerId++;
        }
        GifSticker sticker = new GifSticker(nextStickerId++, path, type, image.getWidth(),
                image.getHeight(), image.getWidth() + "x" + image.getHeight());
        StickerItem item = new StickerItem(sticker.id, image);
        // The sticker and the canvas item share one Matrix object, so a move on the canvas changes
        // what the export reads.
        sticker.matrix = item.matrix;
        stickerCanvas.addSticker(item);
        return sticker;
    }

    public int getStickerContainerViewWidth() {
        return stickerLayer.getWidth();
    }

    public int getStickerContainerViewHeight() {
        return stickerLayer.getHeight();
    }

    /**
     * Writes each sticker, placed by its matrix in the containerWidth x containerHeight preview,
     * scaled to an outputWidth-wide PNG "prefix_id.png" in dir. {@code unused} is always null.
     */
    public List<ExportedSticker> exportStickers(Context context, String dir, String prefix,
                                                int containerWidth, int containerHeight,
                                                int outputWidth, Object unused) {
        List<ExportedSticker> exported = new ArrayList<>();
        // Without stickers or with a zero width, an empty list is returned and no files are
        // written.
        if (stickerManager == null || containerWidth <= 0 || outputWidth <= 0) {
            return exported;
        }
        // Example: container 540 x 960 and output width 1080 give scale 2.0 and output height
        // 1920; Math.max keeps the height at least 1.
        float scale = (float) outputWidth / containerWidth;
        int outputHeight = Math.max(1, Math.round(containerHeight * scale));
        for (int i = 0; i < stickerManager.getCount(); i++) {
            StickerData data = stickerManager.getSticker(i);
            // Only GifSticker entries are exported; others are skipped without a file.
            if (!(data.res instanceof GifSticker)) {
                continue;
            }
            Bitmap image = BitmapFactory.decodeFile(((GifSticker) data.res).getGifPath());
            if (image == null) {
                continue;
            }
            Bitmap frame = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            // A copy is scaled, so the live sticker on the canvas stays where it is.
            Matrix matrix = new Matrix(data.res.matrix);
            // postScale applies after the sticker's own transform, carrying preview pixels to
            // output pixels.
            matrix.postScale(scale, scale);
            new Canvas(frame).drawBitmap(image, matrix, null);
            File file = new File(dir, prefix + "_" + data.id + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The export draws the sticker from its GIF, so a PNG that could not be written drops
            // no sticker from the video.
            exported.add(new ExportedSticker(data.id, file.getAbsolutePath()));
        }
        return exported;
    }

    // ---- capture and export ----

    public void setiCapture(ICapture capture) {
        iCapture = capture;
    }

    /** Hands the current preview frame to the ICapture, or reports a failure before layout. */
    public void capture() {
        if (iCapture == null) {
            return;
        }
        // Before layout the surface has no size, so no bitmap can be made and the failure is
        // reported instead.
        if (surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            iCapture.onCaptureFailed();
            return;
        }
        Bitmap frame = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The frame holds only the background colour, the same colour the renderer clears to.
        frame.eraseColor(bgColor);
        iCapture.onCaptured(frame);
    }

    /** The export settings of the preview: output size by ratio, timeline, inputs, effects and music. */
    public VideoConvertParam getOutputParam() {
        VideoConvertParam param = new VideoConvertParam();
        if (inputOperator != null) {
            param.width = inputOperator.getOutputWidth();
            // Height comes from the ratio, rounded down to even: width 1080 at 16:9 gives 607,
            // then 607 / 2 * 2 = 606.
            param.height = ratioWidth > 0
                    ? param.width * ratioHeight / ratioWidth / 2 * 2 : inputOperator.getOutputHeight();
            // The list is copied, so later adds or removes on the operator do not change this
            // param; the InputRes objects themselves are shared.
            param.inputResList = new ArrayList<>(inputOperator.getInputResList());
        }
        param.totalDuration = getTotalTimeMs();
        param.endTime = param.totalDuration;
        // effectList is left unset when there are no effects.
        if (specialEffectShowManager != null && specialEffectShowManager.getCount() > 0) {
            param.effectList = new ArrayList<>();
            for (int i = 0; i < specialEffectShowManager.getCount(); i++) {
                param.effectList.add(specialEffectShowManager.getEffect(i));
            }
        }
        param.musicPath = musicPath;
        param.musicCutStartMs = audioStartTime;
        param.musicCutEndMs = audioEndTime;
        // Duration is 0 when no player is open, for example after openMusic failed.
        param.musicDurationMs = musicPlayer == null ? 0 : musicPlayer.getDuration();
        param.musicRepeat = cycleAudio ? 1 : 0;
        param.musicVolume = audioVolume;
        param.videoVolume = videoVolume;
        return param;
    }

    // ---- listeners ----

    public void setPlayTimeListener(PlayTimeListener listener) {
        playTimeListener = listener;
    }

    public void setOnStickerChangedListener(StickerEvents.OnStickerChangedListener listener) {
        stickerChangedListener = listener;
    }

    public void setBarCommonCallback(MagicOpListener callback) {
        barCommonCallback = callback;
    }

    public void setMagicOpListener(GPUVideoView.GLViewListener listener) {
        magicOpListener = listener;
    }

    public void setOnFingerClickListener(FingerClickListener listener) {
        fingerClickListener = listener;
    }
}
