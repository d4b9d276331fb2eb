/*
 * Turns a VideoConvertParam into an encoded video. A SlidePlayer in export mode feeds its frames
 * and filters to a VideoEncodeRenderer, which writes into a MediaEncoder. start checks the input,
 * builds the player with theme, effects and frame callbacks, and computes the frame count, then
 * hands off to export, which wires up the encoder and renderer, runs the player's export and tears
 * everything down. Progress is reported in two phases: player time fills 0 to encodeProgressRatio,
 * and the encoder's own callback fills the rest.
 */
package org.cynefen.slideshow.save;

import android.content.Context;
import android.graphics.Bitmap;

import common.core.media.codec.encode.recorder.EncoderBase;
import common.core.media.codec.encode.recorder.MediaEncoder;

import java.util.ArrayList;
import java.util.List;


import org.aurona.slideshow.save.VideoConvertParam;
import org.photoart.lib.filter.gpu.GPUImageNativeLibrary;
import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.cynefen.lib.filter.gpu.video.VideoEncodeRenderer;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.theme.SlideTheme;
import org.cynefen.slideshow.theme.ThemeManager;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.cynefen.slideshow.view.SlidePlayer;

/**
 * Renders the slideshow into an MP4 on a worker thread. Call start() to begin; progress and the
 * result reach the listener from that thread, and cancel() can be called from another thread.
 */
public class VideoExporter {

    //////////////// 公共 ////////////////
    private Context context = null;                /** 上下文 */
    private VideoConvertParam convertParam = null; /** 视频合成参数 */
    private ExportListener listener = null;        /** 合成结果回调 */
    public List<VideoImageRes> images = null;   /** 图片素材列表 */
    SlidePlayer slideshowView = null;                        /** 播放器模拟预览 */
    List<MatrixUtils> filters = new ArrayList<MatrixUtils>();   /** 滤镜列表 */
    FilterGroup filterChain = new FilterGroup(filters);
    VideoEncodeRenderer videoRenderer = null;    /** 播放器预览surface渲染器 */
    SlideTheme theme = null;
    /**
     * Frame count from computeTotalDuration and the divisor for render-phase progress in
     * onPlayProgress.
     */
    int totalDuration = 0;                         /** 视频总帧数 */
    float encodeProgressRatio = 0.8f;              /** 画面合成阶段的进度权重 */
    float previewProgressRatio = 0.2f;             /** 编码器回调阶段的进度权重 */
    MediaEncoder mediaEncoder;
    /**
     * Set by cancel. It makes export return -2 and skip finishing the encoder.
     */
    boolean cancelled = false;
    /**
     * True from just before the worker thread starts until export returns, so that cancel leaves
     * the teardown to export while an export is running.
     */
    volatile boolean exporting = false;
    /**
     * Last whole percent sent by the encoder progress listener, used to drop repeats.
     */
    int lastProgressPercent = 0;

    public VideoExporter(Context context, VideoConvertParam convertParam) {

        this.context = context;
        this.convertParam = convertParam;
    }

    public interface ExportListener {
        /** 当前进度：0-1f */
        void onProgress(float progress);
        
        /** 合成失败: -1 */
        void onError(int result);

        /** 合成完成：0.正常完成 */
        void onFinish(int result);
    }

    /**
     * Builds a new ThemeManager on every call and returns whatever it gives for the id.
     */
    private SlideTheme createTheme(int id) {

        ThemeManager engine = new ThemeManager(context);
        SlideTheme theme = engine.getTheme(id);
        return theme;
    }

    /**
     * Example with no theme, two images each showing 3000, effect 0 and transition 1000: 4000 +
     * 4000 - 1000 = 7000, and 7000 * 25 / 1000 = 175 frames. Empty or null images give 0.
     */
    private int computeTotalDuration() {

        int dur = 0;
        if (images == null || images.size() == 0) {
            return dur;
        }

        // Theme intro and outro times count only when a theme was loaded, so start sets the theme
        // before calling this.
        if (theme != null) {

            dur = theme.introDuration + theme.introTransitionDuration + theme.outroTransitionDuration + theme.outroDuration;
        }

        for (VideoImageRes singleRes : images) {
            dur += singleRes.getShowDuration() + singleRes.getEffectDuration() + singleRes.getTransitionDuration();
        }
        // Only the last image's transition is subtracted, so the transitions between images are
        // still counted.
        dur -= images.get(images.size() - 1).getTransitionDuration();

        // The multiply comes before the divide in integer math; dividing first would turn 1999
        // into 1 before scaling.
        dur = dur * ExportConfig.frameRate / 1000;
        return dur;
    }

    /**
     * Returns the player's export result, -1 if there is no player or anything is thrown, and -2
     * whenever cancel was called, which overrides both.
     */
    public int export() {

        if (slideshowView == null) {
            return -1;
        }

        // The GPU native library is initialised before any renderer is created.
        GPUImageNativeLibrary.initGpuNativeLibrary(context);
        int ret = -1;
        try {
            // 剩余的进度分配给编码器回调
            previewProgressRatio = (1f - encodeProgressRatio);

            mediaEncoder = new MediaEncoder(convertParam.outputPath);
            mediaEncoder.configure(convertParam.musicPath, convertParam.musicCutStartMs, convertParam.musicCutEndMs, convertParam.musicVolume, convertParam.videoVolume, false, convertParam.musicRepeat == 1);
            // Captured now, so the encoder phase starts at 0.8 even if encodeProgressRatio is
            // raised to 1 below.
            final float baseProgress = encodeProgressRatio;
            mediaEncoder.setProgressListener(new EncoderBase.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    // Example: encoder progress 0.5 gives 0.5 * 0.2 + 0.8 = 0.9.
                    float current = progress * previewProgressRatio + baseProgress;
                    // 只响应真正有变化的进度（整数百分比）
                    int percent = (int) (current * 100f);
                    // Example: 0.834 and 0.837 both give 83, so the second value is not reported.
                    if (percent != lastProgressPercent) {
                        lastProgressPercent = percent;
                        if (listener != null) listener.onProgress(current);
                    }
                }
            });
            mediaEncoder.prepare();

            videoRenderer = new VideoEncodeRenderer(mediaEncoder, filterChain, ExportConfig.videoWidth, ExportConfig.videoHeight, ExportConfig.videoWidth, ExportConfig.videoHeight);
            videoRenderer.setRecordMode(true);

            // With no audio track, the render phase alone spans the full 0 to 1 range in
            // onPlayProgress.
            if (!mediaEncoder.hasAudioTrack()) {
                encodeProgressRatio = 1.f;
            }

            ret = slideshowView.startExport();

            if (slideshowView != null) {
                slideshowView.release();
                slideshowView = null;
            }

            videoRenderer.release();

            if (mediaEncoder != null) {

                // A cancelled export releases the encoder without finishing it. Otherwise the
                // renderer is detached from the encoder before finish is called.
                if (!cancelled) {
                    videoRenderer.setEncoder(null);
                    mediaEncoder.finish();
                }
                mediaEncoder.release();
                mediaEncoder = null;
            }

            // Setting filterChain to null stops the finally block from destroying it a second
            // time.
            if (filterChain != null) {
                filterChain.destroy();
                filterChain.clearFilters();
                filterChain = null;
            }

            videoRenderer = null;

            if (listener != null) {

                // This final 1f goes out on every path that reaches this point, including a
                // cancelled one.
                listener.onProgress(1f);
            }

        } catch (Throwable e) {
            // Catching Throwable also covers Errors, for example from native code, and turns them
            // into -1.
            e.printStackTrace();
            ret = -1;

            if (slideshowView != null) {
                slideshowView.release();
                slideshowView = null;
            }
            // Cleanup errors are swallowed so that the original failure stays the result.
            try {

                if (videoRenderer != null) {

                    videoRenderer.release();
                    videoRenderer = null;
                }

                if (videoRenderer != null) {
                    videoRenderer.setEncoder(null);
                }

                if (mediaEncoder != null) {
                    mediaEncoder.release();
                    mediaEncoder = null;
                }
            } catch (Throwable e1) {
                // 出错后的清理失败时忽略
            }
        } finally {

            // On the normal path and the catch path the player is already null here. If it is
            // still held, the filter chain is dropped without being destroyed.
            if (slideshowView != null) {
                filterChain = null;
                slideshowView.release();
                slideshowView = null;
            }

            if (filterChain != null) {
                filterChain.destroy();
                filterChain = null;
            }

            // The encoder reference is always cleared, so a later cancel finds no encoder left
            // over.
            mediaEncoder = null;
        }

        // For -2 the thread in start calls neither onFinish nor onError.
        return cancelled ? -2 : ret;
    }

    /**
     * Returns -1 at once for a missing context, param or images. Otherwise it returns 0 before any
     * rendering happens, and the outcome arrives through the listener.
     */
    public int start() {

        if (context == null || convertParam == null) {

            return -1;
        }
        images = convertParam.imageList;
        if (images == null || images.size() == 0) {

            return -1;
        }

        // Reset so the same exporter can be started again after a cancel.
        cancelled = false;

        // export and cancel set filterChain to null, so a repeat start builds a new one.
        if (filterChain == null) {
            filters = new ArrayList<MatrixUtils>();
            filterChain = new FilterGroup(filters);
        }

        // The player gets the same filter chain that export later passes to the renderer.
        slideshowView = new SlidePlayer(context, filterChain);

        slideshowView.setExportMode(true);
        slideshowView.setImages(images);

        slideshowView.setPlayerCallback(new SlidePlayer.PlayerCallback() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onPlayFinished() {

            }

            @Override
            public void onPlayState(int index, int totalProcess, int curProcess, int curEffect, String curEffectTrunName, float progressInState, float progressInEffect) {

            }

            @Override
            public void onTotalProgress(int totalProcess) {

            }

            @Override
            public void onPlayStopped() {

            }

            @Override
            public void onFrameReady() {

                // Frames that arrive before export has created the renderer are ignored.
                if (videoRenderer != null) {

                    videoRenderer.requestRender();
                }
            }

            @Override
            public void onFrameBitmap(Bitmap bitmap) {

                if (bitmap != null) {

                    bitmap.isRecycled();
                }

                if (videoRenderer != null) {

                    videoRenderer.setImage(bitmap, false);
                }
            }

            @Override
            public void onFilterChanged(MatrixUtils filter) {

                if (videoRenderer != null) {

                    videoRenderer.setFilter(filter);
                }
            }

            @Override
            public void onPlayProgress(int milliSeconds) {

                if (listener != null) {

                    // totalDuration counts frames, so the time is turned into frames too.
                    int process = milliSeconds * ExportConfig.frameRate / 1000;
                    if (process < 0) {
                        process = 0;
                    }
                    if (process > totalDuration) {

                        process = totalDuration;
                    }
                    // get the convert progress
                    float curProgress = process * 1.0f / (totalDuration * 1.0f) * encodeProgressRatio;
                    if (listener != null) {

                        listener.onProgress(curProgress);
                    }
                }
            }

            @Override
            public void onSeek(int milliSeconds) {

            }

            @Override
            public void onScaleChanged(float scale) {

            }
        });

        // A negative theme id skips theme loading, and the theme field keeps its current value.
        int themeId = convertParam.themeId;
        if (themeId >= 0) {

            theme = createTheme(themeId);

            slideshowView.setTheme(theme);
        }

        totalDuration = computeTotalDuration();

        //specialeffect
        if (convertParam.effectList != null && convertParam.effectList.size() > 0) {
            SpecialEffectShowManager effectManager = new SpecialEffectShowManager();
            effectManager.setEffects(convertParam.effectList);
            slideshowView.setSpecialEffectManager(effectManager);
        }

        if (convertParam != null) {
            if (convertParam.videoImageList != null && convertParam.videoImageList.size() > 0) {
                slideshowView.setVideoImages(convertParam.videoImageList);
            }
            if (convertParam.gifList != null && convertParam.gifList.size() > 0) {
                slideshowView.setGifs(convertParam.gifList);
            }
        }

        Thread thr;
        // 0 goes to onFinish and -1 to onError. exporting is cleared before either callback runs.
        thr = new Thread(new Runnable() {
            @Override
            public void run() {

                System.currentTimeMillis();

                int ret = export();
                exporting = false;

                System.currentTimeMillis();
                if (ret == 0) {

                    if (listener != null) {
                        listener.onFinish(ret);
                    }
                } else if (ret == -1) {

                    if (listener != null) {
                        listener.onError(ret);
                    }
                }
            }
        });

        // Set before the thread starts, so a cancel that lands in between already sees an export
        // in progress.
        exporting = true;
        thr.start();

        return 0;
    }

    /**
     * Flags the cancel and releases the player. If an export is running, the rest of the teardown
     * is left to export. Otherwise any encoder, renderer or filter chain still held is released
     * here.
     */
    public void cancel() {

        cancelled = true;

        if (this.slideshowView != null) {

            slideshowView.release();
            slideshowView = null;
        }
        if (exporting) {
            return;
        }
        try {

            if (mediaEncoder != null) {

                // cancelled was set true just above, so this path releases the encoder without
                // calling finish.
                if (!cancelled) {

                    videoRenderer.setEncoder(null);
                    mediaEncoder.finish();
                }
                mediaEncoder.release();
                mediaEncoder = null;
            }

            if (videoRenderer != null) {
                videoRenderer.release();
                videoRenderer = null;
            }

            if (filterChain != null) {
                filterChain.destroy();
                filterChain.clearFilters();
                filterChain = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Read from the worker thread and from player callbacks. Set it before start to receive every
     * callback.
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }
}
