/*
 * Builds and holds the per-clip FilterGroup for the timeline and tells a Listener about clip and
 * display changes. Each prepare method sets up the current clip, which is a video, an image, or a
 * transition into the next clip. It then rebuilds the group in this order: the transition blend or
 * a pass-through filter, the effect slot when a manager is set, the function filters, and then the
 * particle filters. The new group goes to onFilterChanged. setProgress, updateTime,
 * updateParticles and updateSpecialEffects push timeline time into these filters on each frame.
 * Function filters and particle tracks must be set before a prepare call, because buildGroup
 * copies the lists at that time.
 */
package show.editor.core.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.cynefen.videoeditor.resouce.InputRes;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.photoart.lib.filter.gpu.blend.TextureBlendFilter;
import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.photoart.lib.filter.gpu.core.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

import app.filter.particle.MagicParticleFilter;
import video.editor.core.operator.InputOperator;

/**
 * The timeline's filter chain for one clip at a time: a transition into the next clip (a cross
 * fade to its first frame), the special effect shown at the time, then the timed function filters
 * and the particle tracks. An image clip is handed to the listener as the background bitmap.
 * Times are timeline ms.
 */
public class TimelineRenderer {
    /**
     * Callbacks to the display side; each call here is skipped while no listener is set.
     */
    public interface Listener {
        void onRequestRender();

        void onBackgroundEnabled(boolean enabled);

        void onPositionChanged(int positionMs);

        void onDurationChanged(int durationMs);

        void onPlayStateChanged(boolean playing);

        void onMessage(String message);

        void onFilterChanged(MatrixUtils filter);

        void onRotate(int rotate);

        void onResetRenderer();

        void onContentSizeChanged(int width, int height);

        void onImageRegion(int left, int top, int width, int height, String filePath, float mirrorV, float mirrorH);

        void onBackgroundBitmap(Bitmap bitmap);

        void onScaleModeChanged(int fitType);

        void onBackgroundColor(int color);

        void onRotationChanged(int rotation, boolean mirrorVertical, boolean mirrorHorizontal);

        void onMirrorChanged(boolean mirrorVertical);

        void onInvalidate();
    }

    private final Context context;
    private final boolean export;
    private Listener listener;
    private InputOperator inputOperator;
    private int outputWidth;
    private int outputHeight;
    private int scaleMode;
    /**
     * Opaque black in ARGB; sent to the listener for image clips.
     */
    private int backgroundColor = 0xff000000;
    private int clipStartMs;
    /**
     * Index of the current clip in the input operator; a transition reads the clip at clipIndex +
     * 1.
     */
    private int clipIndex;
    /**
     * Replaced by each prepare call; getFilterGroup returns the latest one.
     */
    private FilterGroup filterGroup;
    /**
     * Non-null only from prepareTransition until the next prepareVideo or prepareImage.
     */
    private TextureBlendFilter transition;
    private SpecialEffectShowManager effectManager;
    /**
     * The effect chosen on the last update, handed back to the manager on the next one.
     */
    private SpecialEffectRes currentEffect;
    /** Draws the current effect's filter, or passes the frame on while none is shown. */
    private final FilterGroup effectSlot = new FilterGroup(new ArrayList<MatrixUtils>());
    private final List<FunctionFilter> functionFilters = new ArrayList<>();
    private final List<MagicParticleFilter> particleFilters = new ArrayList<>();

    /** export: drawing into the encoder, where nothing is shown on screen. */
    public TimelineRenderer(Context context, boolean export) {
        this.context = context;
        this.export = export;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInputOperator(InputOperator inputOperator) {
        this.inputOperator = inputOperator;
    }

    /**
     * Only forwarded to the listener; the output size used for decoding is set separately.
     */
    public void setSurfaceSize(int width, int height) {
        if (listener != null) {
            listener.onContentSizeChanged(width, height);
        }
    }

    /**
     * Sets the decode size for image clips; 0 leaves images at full resolution.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setEffectParam(int effectParam, boolean repeat) {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setEffectManager(SpecialEffectShowManager manager) {
        effectManager = manager;
    }

    public void setParticleTracks(ArrayList<ParticleTrack> tracks) {
        // Each call replaces all particle filters, one per track.
        particleFilters.clear();
        for (ParticleTrack track : tracks) {
            MagicParticleFilter filter = new MagicParticleFilter(context, track.getMagicBean());
            filter.addTrack(track);
            particleFilters.add(filter);
        }
    }

    public void setFunctionFilters(List<FunctionFilterHelper> helpers) {
        // A null list leaves no function filters.
        functionFilters.clear();
        if (helpers != null) {
            for (FunctionFilterHelper helper : helpers) {
                functionFilters.add(helper.createFilter(context));
            }
        }
    }

    public void setClipStartMs(int ms) {
        clipStartMs = ms;
    }

    public void setClipIndex(int index) {
        clipIndex = index;
    }

    /** A video clip: the decoded frames are drawn, turned and flipped as the clip says. */
    public void prepareVideo(InputRes clip) {
        // Clears any transition, so the rebuilt group starts with a pass-through filter.
        transition = null;
        if (listener != null) {
            listener.onBackgroundEnabled(false);
            listener.onBackgroundColor(clip.backgroundColor);
            listener.onRotationChanged(clip.rotation, clip.flipVertical, clip.flipHorizontal);
        }
        buildGroup();
    }

    /** The current clip, an image, becomes the background; false when it can't be read. */
    public boolean prepareImage() {
        transition = null;
        // Null when no operator is set or the operator has no clip at that index; the method then
        // returns false without rebuilding.
        InputRes clip = inputOperator == null ? null : inputOperator.getInputRes(clipIndex);
        Bitmap bitmap = clip == null ? null : decodeImage(clip.path);
        if (bitmap == null) {
            return false;
        }
        if (listener != null) {
            // The scale mode and background colour go out before the bitmap that uses them.
            listener.onScaleModeChanged(scaleMode);
            listener.onBackgroundColor(backgroundColor);
            listener.onBackgroundBitmap(bitmap);
        }
        buildGroup();
        return true;
    }

    /** A cross fade from the current clip to the next one's first frame; false without one. */
    public boolean prepareTransition() {
        InputRes next = inputOperator == null ? null : inputOperator.getInputRes(clipIndex + 1);
        if (next == null) {
            return false;
        }
        // A type other than 0 is decoded as an image; type 0 is a video and gives its frame at its
        // start.
        Bitmap frame = next.type != 0 ? decodeImage(next.path) : videoFrame(next);
        if (frame == null) {
            return false;
        }
        transition = new TextureBlendFilter();
        transition.setBitmap(frame);
        // Starts at 0, so the blend begins on the current clip; setProgress raises it as the
        // transition runs.
        transition.setMix(0);
        buildGroup();
        return true;
    }

    public FilterGroup getFilterGroup() {
        return filterGroup;
    }

    /** clipProgress runs 0..1 over the clip, or over the transition while one is prepared. */
    public void setProgress(float clipProgress, int timelineMs) {
        // Without a transition, clipProgress is ignored and only the time is passed on.
        if (transition != null) {
            transition.setMix(clipProgress);
        }
        updateTime(timelineMs);
    }

    public void updateParticles(int ms) {
        for (MagicParticleFilter filter : particleFilters) {
            filter.setIntensity(ms);
        }
    }

    public void updateTime(int ms) {
        for (FunctionFilter filter : functionFilters) {
            filter.setCurrentTime(ms);
        }
    }

    /** The effect shown at ms, chosen by its part of the whole timeline. */
    public void updateSpecialEffects(int ms) {
        if (inputOperator != null) {
            // Needs the total duration to place ms within the timeline; nothing is updated without
            // an operator.
            currentEffect = SpecialEffectShowManager.show(effectManager, ms, inputOperator.getTotalDuration(), currentEffect, effectSlot);
        }
    }

    public void destroy() {
        // Destroying the group also destroys every filter in it.
        if (filterGroup != null) {
            filterGroup.destroy();
            filterGroup = null;
        }
    }

    private void buildGroup() {
        List<MatrixUtils> filters = new ArrayList<>();
        // The first slot is always filled, so the group's first filter, which receives the
        // caller's texture coordinates, is the transition or a plain pass-through.
        filters.add(transition != null ? transition : new MatrixUtils());
        if (effectManager != null) {
            // The same effectSlot instance goes into every group, so the effect shown carries over
            // when a clip is rebuilt.
            filters.add(effectSlot);
        }
        // Copied at build time; later setter calls take effect only at the next prepare.
        filters.addAll(functionFilters);
        filters.addAll(particleFilters);
        filterGroup = new FilterGroup(filters);
        if (listener != null) {
            listener.onFilterChanged(filterGroup);
        }
    }

    /**
     * Decodes in two passes: bounds first, then at a power-of-two sample size that keeps the
     * longer side at or above the output's longer side. For a 4000 px image and a side of 1080,
     * 4000/2 = 2000 is still at least 1080, so the size becomes 2; 4000/4 = 1000 is below it, so
     * decoding stops at 2.
     */
    private Bitmap decodeImage(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(outputWidth, outputHeight);
        options.inSampleSize = 1;
        // For an unreadable file the bounds pass leaves outWidth and outHeight at -1, so the loop
        // stops at 1 and the second decode returns null.
        while (side > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= side) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(InputRes clip) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.path);
            // startMs is turned into microseconds, the unit getFrameAtTime takes; the nearest sync
            // frame may lie slightly off that time.
            return retriever.getFrameAtTime(clip.startMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            // Any failure to open or read the video gives null, and prepareTransition then returns
            // false.
            return null;
        } finally {
            try {
                // The retriever is released on every path, and an error from release is ignored so
                // the frame or null is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
