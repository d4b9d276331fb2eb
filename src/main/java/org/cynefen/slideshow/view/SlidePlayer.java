/*
 * Renders a slideshow timeline into bitmaps, either as a timed preview or as a frame-by-frame
 * export. Both paths call drawFrame, which maps a time in ms onto intro, slide, cross fade or
 * outro and draws through drawSlide and load, then updateOverlays, which updates the effect slot,
 * the visible stickers and the GIF time in the shared filter group. The preview reschedules a
 * main-thread runnable once per frame period and reports each frame through many callback methods;
 * the export loops on the calling thread. getDuration and indexAt add up the same durations that
 * drawFrame walks, so all three must change together.
 */
package org.cynefen.slideshow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.cynefen.slideshow.save.VideoGif;

import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.save.ExportConfig;
import org.cynefen.slideshow.save.VideoImage;
import org.cynefen.slideshow.theme.SlideTheme;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.photoart.lib.filter.gpu.core.MatrixUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import show.editor.anim.gif.gpu.filter.GifFilter;
import video.convert.sticker.StickerFilter;

/**
 * Plays the slides as frames, for the export on the calling thread (startExport) or as a preview
 * on the main thread once the slides are set (setSrcList): the theme's intro, then each slide for its show and effect time
 * with its pan and zoom running from the start to the end values, a cross fade into the next
 * slide for its transition time, and the theme's fade out. The special effect shown at the time,
 * stickers and GIFs are added to the filter group, which draws them over each frame.
 */
public class SlidePlayer {
    /** What the player reports; every method does nothing unless overridden. */
    public interface PlayerCallback {
        default void onPrepared() {
        }

        default void onPlayFinished() {
        }

        default void onPlayState(int index, int totalProcess, int curProcess, int curEffect, String curEffectTrunName,
                                 float progressInState, float progressInEffect) {
        }

        default void onTotalProgress(int totalProcess) {
        }

        default void onPlayStopped() {
        }

        default void onFrameReady() {
        }

        default void onFrameBitmap(Bitmap bitmap) {
        }

        default void onFilterChanged(MatrixUtils filter) {
        }

        default void onPlayProgress(int milliSeconds) {
        }

        default void onSeek(int milliSeconds) {
        }

        default void onScaleChanged(float scale) {
        }

        default void onRender() {
        }

        default void onProgress(int allDuration, int allDurationWithLoop, int curIndex, int curTime, String curImgPath,
                                float curSlideDuration, float progress) {
        }

        default void onStop() {
        }

        /** The play time as a part (0..1) of the whole length. */
        default void onTimeChanged(float curTime) {
        }

        default void onTimeUpdate(int time) {
        }

        default void onSlideChanged(int curIndex) {
        }

        default void onSlideEnd(int curIndex) {
        }

        default void onStart() {
        }

        default void onFrameReady(Bitmap bitmap) {
        }
    }

    private final Context context;
    private final FilterGroup filterGroup;
    private boolean exportMode;
    private List<VideoImageRes> images = new ArrayList<>();
    /**
     * Overrides nothing, so every report is a no-op until setPlayerCallback replaces it.
     */
    private PlayerCallback callback = new PlayerCallback() {
    };
    private SlideTheme theme;
    private SpecialEffectShowManager effectManager;
    /** In the filter group once effects are set: the current effect's filter, or a plain pass. */
    private final FilterGroup effectSlot = new FilterGroup(new ArrayList<MatrixUtils>());
    /**
     * Keeps effectSlot from being added to the filter group twice when managers are set
     * repeatedly.
     */
    private boolean effectSlotAdded;
    private SpecialEffectRes currentEffect;
    private List<VideoImage> videoImages;
    private List<VideoGif> gifs;
    private StickerFilter stickerFilter;
    private GifFilter gifFilter;
    /**
     * Decoded slide bitmaps by path; load empties it when a fourth path arrives, so at most three
     * are held.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Written by release and read by the export loop, which may run on another thread, so the stop
     * must be visible across threads.
     */
    private volatile boolean released;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap previewFrame;
    private int curPlayTimeMs;
    /**
     * -1 means no slide yet; showFrame reports onSlideChanged whenever the slide index at the new
     * time differs from this.
     */
    private int curIndex = -1;
    private boolean playing;
    private boolean cycleAudio;
    private String audioPath;
    private int audioStartTime;
    private int audioEndTime;
    private int audioTotalDuration;
    private float audioVolume = 1f;
    /**
     * Advances the preview by one integer frame period per run: 40 ms at 25 fps, 33 ms at 30 fps.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once play has stopped or the player was released.
            if (!playing || released) {
                return;
            }
            int next = curPlayTimeMs + 1000 / ExportConfig.frameRate;
            // The frame at exactly the duration is never shown: with 5000 ms and 40 ms steps the
            // last frame is 4960, then the preview stops with onStop, or wraps to 0 when
            // cycleAudio is set.
            if (next >= getDuration()) {
                callback.onSlideEnd(curIndex);
                if (!cycleAudio) {
                    playing = false;
                    callback.onStop();
                    return;
                }
                next = 0;
            }
            showFrame(next);
            handler.postDelayed(this, 1000 / ExportConfig.frameRate);
        }
    };

    public SlidePlayer(Context context, FilterGroup filterGroup) {
        this.context = context;
        this.filterGroup = filterGroup;
    }

    public void setExportMode(boolean exportMode) {
        this.exportMode = exportMode;
    }

    public void setImages(List<VideoImageRes> images) {
        this.images = images;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setTheme(SlideTheme theme) {
        this.theme = theme;
    }

    /** The slides of the preview, which starts playing them from the beginning. */
    public void setSrcList(List<VideoImageRes> images) {
        // Cancels a pending tick so restarting does not run two tick chains at once.
        handler.removeCallbacks(tick);
        this.images = images;
        // Reset so the first frame at a slide index reports onSlideChanged.
        curIndex = -1;
        callback.onFilterChanged(filterGroup);
        callback.onPrepared();
        // A null or empty list still reports onPrepared but leaves the preview stopped.
        if (images == null || images.isEmpty()) {
            return;
        }
        showFrame(0);
        playing = true;
        callback.onStart();
        handler.postDelayed(tick, 1000 / ExportConfig.frameRate);
    }

    /** Moves the preview to ms and shows that frame. */
    public void setCurPlayTimeMs(int ms) {
        if (images != null && !images.isEmpty()) {
            // Clamps to 0..duration; seeking does not change whether the preview is playing.
            showFrame(Math.max(0, Math.min(ms, getDuration())));
        }
    }

    public int getCurPlayTimeMs() {
        return curPlayTimeMs;
    }

    /** The slide shown at the play time; a transition counts as the slide it starts from. */
    public VideoImageRes getCurImageRes() {
        int index = indexAt(curPlayTimeMs);
        return index >= 0 ? images.get(index) : null;
    }

    private void showFrame(int ms) {
        curPlayTimeMs = ms;
        // Created once at the export size and reused, so the bitmap passed to onFrameReady is
        // redrawn by the next frame.
        if (previewFrame == null) {
            previewFrame = Bitmap.createBitmap(ExportConfig.videoWidth, ExportConfig.videoHeight, Bitmap.Config.ARGB_8888);
        }
        drawFrame(new Canvas(previewFrame), ms);
        updateOverlays(ms);
        int index = indexAt(ms);
        if (index != curIndex) {
            if (curIndex >= 0) {
                callback.onSlideEnd(curIndex);
            }
            curIndex = index;
            callback.onSlideChanged(index);
        }
        int duration = getDuration();
        VideoImageRes res = index >= 0 ? images.get(index) : null;
        callback.onFrameReady(previewFrame);
        callback.onRender();
        // Uses 0 for a zero duration, where the float division would give NaN.
        callback.onTimeChanged(duration > 0 ? (float) ms / duration : 0);
        callback.onTimeUpdate(ms);
        // Both total lengths are the same value, and the slide length excludes its transition.
        callback.onProgress(duration, duration, index, ms, res != null ? res.path : null,
                res != null ? res.getShowDuration() + res.getEffectDuration() : 0, duration > 0 ? (float) ms / duration : 0);
    }

    /** The slide at ms: -1 in the theme's intro, the last slide from its end on. */
    private int indexAt(int ms) {
        if (images == null || images.isEmpty()) {
            return -1;
        }
        int pos = ms;
        if (theme != null) {
            // With intro 1000 and intro transition 500, 800 ms gives pos -800, and -800 + 500 < 0
            // gives -1; 1200 ms gives -300, and -300 + 500 ≥ 0 gives slide 0, which is fading in.
            pos -= theme.introDuration + theme.introTransitionDuration;
            if (pos < 0) {
                return pos + theme.introTransitionDuration < 0 ? -1 : 0;
            }
        }
        for (int i = 0; i < images.size(); i++) {
            VideoImageRes res = images.get(i);
            // A slide owns its transition: with 3000 of show plus effect and 500 of transition,
            // pos 3100 after the intro is still slide 0 and 3700 is slide 1.
            pos -= res.getShowDuration() + res.getEffectDuration() + res.getTransitionDuration();
            if (pos < 0) {
                return i;
            }
        }
        // From the end of the slides on, through the outro, the last index is kept.
        return images.size() - 1;
    }

    public void setCycleAudio(boolean cycle) {
        cycleAudio = cycle;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getAudioStartTime() {
        return audioStartTime;
    }

    public void setAudioStartTime(int time) {
        audioStartTime = time;
    }

    public int getAudioEndTime() {
        return audioEndTime;
    }

    /** The part of the music that is used, in ms. */
    public int getAudioDuration() {
        // e.g. start 2000 and end 17000 give 15000.
        return audioEndTime - audioStartTime;
    }

    public int getAudioTotalDuration() {
        return audioTotalDuration;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float volume) {
        audioVolume = volume;
    }

    public void setSpecialEffectManager(SpecialEffectShowManager manager) {
        // Adds the slot only for the first non-null manager; a later null clears the manager but
        // leaves the slot in the group.
        if (manager != null && !effectSlotAdded) {
            filterGroup.addFilter(effectSlot);
            effectSlotAdded = true;
        }
        effectManager = manager;
    }

    public void setVideoImages(List<VideoImage> videoImages) {
        this.videoImages = videoImages;
    }

    public void setGifs(List<VideoGif> gifs) {
        this.gifs = gifs;
    }

    /** The whole length in ms: theme parts, slides and the transitions between them. */
    public int getDuration() {
        // Theme parts 1000, 500, 500 and 1000 with two slides of 3000 show plus effect and 500
        // transition give 3000 + 7000 - 500 = 9500, matching what drawFrame lays out.
        int duration = 0;
        if (theme != null) {
            duration = theme.introDuration + theme.introTransitionDuration + theme.outroTransitionDuration + theme.outroDuration;
        }
        for (VideoImageRes res : images) {
            duration += res.getShowDuration() + res.getEffectDuration() + res.getTransitionDuration();
        }
        if (!images.isEmpty()) {
            // Nothing follows the last slide, so its transition is not played; the theme's outro
            // transition takes its place.
            duration -= images.get(images.size() - 1).getTransitionDuration();
        }
        return duration;
    }

    /**
     * Makes every frame at ExportConfig's size and frame rate on the calling thread: each goes to
     * onFrameBitmap and onFrameReady, then onPlayProgress with its time. 0 when all frames were
     * made, -1 when there are no slides or the player was released meanwhile.
     */
    public int startExport() {
        if (images == null || images.isEmpty()) {
            return -1;
        }
        // Overlay filters join the group only when there is something to draw, and before
        // onFilterChanged so the receiver gets the full group.
        if (videoImages != null && !videoImages.isEmpty()) {
            stickerFilter = new StickerFilter();
            filterGroup.addFilter(stickerFilter);
        }
        if (gifs != null && !gifs.isEmpty()) {
            gifFilter = new GifFilter(context);
            gifFilter.setGifs(gifs);
            filterGroup.addFilter(gifFilter);
        }
        callback.onFilterChanged(filterGroup);
        callback.onPrepared();
        int fps = ExportConfig.frameRate;
        // e.g. 9500 ms at 25 fps gives 237 frames, the remainder dropped by integer division; a
        // zero duration still gives one frame.
        int frames = Math.max(1, getDuration() * fps / 1000);
        Bitmap frame = Bitmap.createBitmap(ExportConfig.videoWidth, ExportConfig.videoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        for (int i = 0; i < frames; i++) {
            // Checked before each frame, so a release stops the export after the frame in
            // progress.
            if (released) {
                return -1;
            }
            // Truncated to whole ms: at 30 fps frame 1 is at 33 and frame 2 at 66.
            int ms = i * 1000 / fps;
            drawFrame(canvas, ms);
            updateOverlays(ms);
            callback.onFrameBitmap(frame);
            callback.onFrameReady();
            callback.onPlayProgress(ms);
        }
        callback.onPlayFinished();
        return 0;
    }

    /**
     * Callers reach this only with at least one slide, since slides are fetched by index without a
     * check.
     */
    void drawFrame(Canvas canvas, int ms) {
        // Black shows during the intro, after the outro transition, and under a slide while it
        // fades in.
        canvas.drawColor(Color.BLACK);
        int pos = ms;
        if (theme != null) {
            if (pos < theme.introDuration) {
                return;
            }
            pos -= theme.introDuration;
            if (pos < theme.introTransitionDuration) {
                // Intro fade: slide 0 at its start pose with alpha rising from 0 to 1, e.g. 0.5 at
                // 250 ms into a 500 ms transition.
                drawSlide(canvas, images.get(0), 0, (float) pos / theme.introTransitionDuration);
                return;
            }
            pos -= theme.introTransitionDuration;
        }
        int last = images.size() - 1;
        for (int i = 0; i <= last; i++) {
            VideoImageRes res = images.get(i);
            // progress runs 0..1 over show plus effect time and drives the pan and zoom.
            int show = res.getShowDuration() + res.getEffectDuration();
            if (pos < show) {
                drawSlide(canvas, res, (float) pos / show, 1);
                return;
            }
            pos -= show;
            // The last slide has no transition; time past its show goes to the theme's outro.
            if (i < last) {
                int transition = res.getTransitionDuration();
                if (pos < transition) {
                    // Cross fade: the outgoing slide at its end pose, fully opaque, under the next
                    // slide at its start pose with alpha pos / transition.
                    drawSlide(canvas, res, 1, 1);
                    drawSlide(canvas, images.get(i + 1), 0, (float) pos / transition);
                    return;
                }
                pos -= transition;
            }
        }
        if (theme != null && pos < theme.outroTransitionDuration) {
            // The last slide at its end pose fading out to black.
            drawSlide(canvas, images.get(last), 1, 1 - (float) pos / theme.outroTransitionDuration);
        }
    }

    /** The slide filling the frame (centre crop), zoomed and moved by progress, at alpha. */
    private void drawSlide(Canvas canvas, VideoImageRes res, float progress, float alpha) {
        Bitmap bitmap = load(res.path, canvas.getWidth(), canvas.getHeight());
        if (bitmap == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float t = res.isAnimationEnabled() ? progress : 0;
        // Centre-crop scale, the larger ratio so the image covers the frame: 2000×1500 on 1280×720
        // gives max(0.64, 0.48) = 0.64, i.e. 1280×960 with 120 px cut at top and bottom.
        float fit = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float scale = res.getStartScale() + (res.getEndScale() - res.getStartScale()) * t;
        PointF start = res.getStartPos();
        PointF end = res.getEndPos();
        Matrix matrix = new Matrix();
        // preScale applies fit first, this translate then centres the fitted image, postScale
        // zooms about the frame centre and postTranslate pans; swapping pre and post changes the
        // result.
        matrix.setTranslate((width - bitmap.getWidth() * fit) / 2, (height - bitmap.getHeight() * fit) / 2);
        matrix.preScale(fit, fit);
        matrix.postScale(scale, scale, width / 2f, height / 2f);
        matrix.postTranslate((start.x + (end.x - start.x) * t) * width, (start.y + (end.y - start.y) * t) * height);
        // Alpha is clamped to 0..1 before scaling to 0..255, so values outside that range draw
        // fully transparent or fully opaque.
        paint.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    private Bitmap load(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(path);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving still keeps both sides at or above
            // the target, so the decoded image never ends up smaller than the frame: 4000×3000 for
            // 1280×720 stops at 2, giving 2000×1500.
            while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                if (bitmaps.size() >= 3) {
                    bitmaps.clear();
                }
                bitmaps.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private void updateOverlays(int ms) {
        // Whatever the helper returns is stored as the current effect and passed back on the next
        // frame.
        currentEffect = SpecialEffectShowManager.show(effectManager, ms, getDuration(), currentEffect, effectSlot);
        if (stickerFilter != null) {
            List<VideoImage> visible = new ArrayList<>();
            for (VideoImage image : videoImages) {
                // Both ends of a sticker's time range are inclusive.
                if (image.startTime <= ms && ms <= image.endTime) {
                    // Decodes a sticker once, reading stickerName as a file path, and keeps the
                    // bitmap on the image for later frames.
                    if (image.bitmap == null && image.stickerName != null) {
                        image.bitmap = BitmapFactory.decodeFile(image.stickerName);
                    }
                    visible.add(image);
                }
            }
            stickerFilter.setImages(visible);
        }
        if (gifFilter != null) {
            gifFilter.setTime(ms);
        }
    }

    /** Stops a running export after its current frame. */
    public void release() {
        // The export loop returns -1 at its next check, and a tick still queued finds playing
        // false.
        released = true;
        playing = false;
        handler.removeCallbacks(tick);
        // Drops decoded slides; a later frame decodes them again.
        bitmaps.clear();
    }
}
