package video.convert.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.cynefen.slideshow.save.VideoGif;
import com.cynefen.videoeditor.resouce.InputRes;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.aurona.audioutils.jninative.AudioComposeItem;
import org.aurona.audioutils.jninative.AudioConvertParam;
import org.aurona.slideshow.save.VideoConvertParam;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.photoart.lib.filter.gpu.display.ImageDisplay;
import org.photoart.lib.filter.gpu.display.ImageDisplayHelper;
import org.photoart.lib.filter.gpu.util.Rotation;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.VideoRenderer;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.save.VideoImage;
import org.cynefen.slideshow.trans.TransRes;
import org.videoplus.musicvideo.slideshowtemp.R;

import show.editor.anim.gif.gpu.filter.GifFilter;
import video.editor.core.operator.InputOperator;
import show.editor.core.render.TimelineRenderer;
import show.editor.core.template.TemplateManager;
import show.editor.core.template.model.TemplateConfig;
import show.editor.core.template.model.TemplateItem;
import show.editor.core.template.util.JsonLoader;
import video.common.AppContextHolder;
import video.common.util.AudioMixTask;
import video.common.util.FileNameUtils;
import video.convert.sticker.StickerFilter;

/**
 * 将输入片段逐一解码、渲染并编码为视频，再把混合后的音频编码写入同一个输出文件。
 */
public class VideoConvertTask extends BaseConverter implements VideoRenderer.Listener {

    private static final String TAG = "VideoUtils";

    /**
     * Message codes for eventHandler. Each step of the export posts the next code, so the order of
     * work follows the order in which these messages are handled on the handler's thread.
     */
    private static final int EVENT_PREPARE_START = 272;
    private static final int EVENT_CLIP = 273;
    private static final int EVENT_RENDER = 274;
    private static final int EVENT_FRAME = 275;
    private static final int EVENT_FINISH = 276;
    private static final int EVENT_FAILURE = 277;
    private static final int EVENT_AUDIO_MIX_START = 278;
    private static final int EVENT_AUDIO_MIX_FINISH = 279;
    private static final int EVENT_AUDIO_MIX_FAILURE = 280;
    private static final int EVENT_AUDIO_MIX = 281;
    private static final int EVENT_PAUSE = 288;
    private static final int EVENT_RELEASE = 289;
    private static final int EVENT_PREPARE_ALL = 291;

    /**
     * Values of audioMixState. A value above zero means the background mix has ended, either with
     * a wav to encode (STATE_MIX_FINISH) or without one (STATE_MIX_FAILURE).
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_MIXING = 0;
    private static final int STATE_MIX_FAILURE = 1;
    private static final int STATE_MIX_FINISH = 2;

    /**
     * Consecutive INFO_TRY_AGAIN_LATER results from the video encoder. The count lives across
     * drainVideoEncoder calls, and callers set it to zero before a final drain and before each
     * synthetic frame, so only timeouts in an unbroken run count toward the limits of 10 or 30.
     */
    int emptyOutputCount = 0;
    /**
     * Consecutive calls in which the decoder had no free input buffer. feedDecoder treats the 51st
     * in a row as the end of input.
     */
    int emptyInputCount = 0;
    /**
     * Returned by feedDecoder; once true, drainDecoder stops feeding samples for the current clip
     * and only drains output.
     */
    boolean inputEnded = false;     // 输入结束
    boolean outputEnded = false;    // 输出结束

    /**
     * Progress is split in reportProgress: video encoding maps to 0..progressStart and audio work
     * adds up to progressScale. With no audio the pair stays 1 and 0, so video covers the whole
     * bar; with audio startFilters sets 0.7 and 0.3.
     */
    float progressStart = 1.0f;
    float progressScale = 0.0f;
    /**
     * Share of the audio part of the progress bar given to the mixing phase in reportProgress; the
     * rest goes to writing AAC samples.
     */
    float blendStart = 0.4f;
    float blendEnd = 0.6f;

    /**
     * Counts decoded frames at or after the trim start. While it is below warmupTotal the frame
     * only moves lastVideoPtsUs and is not drawn. Image clips and transitions set it past
     * warmupTotal so every render request draws, and -1 marks the state between clips.
     */
    int warmupCount = 0;
    /**
     * Normalised left, top, right and bottom of the area the video covers inside the output,
     * filled by prepareVideoSource for fit modes 3 to 7.
     */
    float[] cropRect = new float[]{0, 0, 1, 1};
    // 解码输出的前几帧只记录时间，不参与渲染
    int warmupTotal = 2;

    /**
     * When set, drainEncoders returns before touching the encoder surface.
     */
    boolean stopped = false;

    long pendingTimeUs = 0;
    int pendingCount = 0;

    /**
     * Presentation time of the last video sample written to the muxer, or -1 before the first.
     * Audio samples later than this are not written, and EVENT_RELEASE treats a value still at -1
     * as a failed export.
     */
    long lastEncodedPtsUs = -1;

    /**
     * Consecutive empty polls of the audio encoder. At end of stream more than 50 in a row ends
     * audio output.
     */
    int audioEmptyCount = 0;

    /**
     * Presentation time of the last audio sample written. Samples not strictly later are dropped,
     * so the muxer sees increasing audio timestamps.
     */
    long lastAudioPtsUs = -1;

    /**
     * Set once audio has passed the video end or has stopped producing output at end of stream.
     * After that, drainAudioEncoder returns at once.
     */
    boolean audioDone = false;

    /**
     * Built without an explicit Looper, so the handler binds to the looper of the thread that
     * creates this object, and every case below runs on that thread, one message at a time.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            // After running has been cleared, any message is handled as EVENT_FAILURE. The next
            // message in the chain therefore tears the export down and deletes the output.
            if (!running) {
                event = EVENT_FAILURE;
            }
            switch (event) {
                case EVENT_PREPARE_START:
                    startEncoding();
                    break;
                case EVENT_PREPARE_ALL:
                    // Re-plans the output size, but only before the second clip has been opened.
                    // If both sides come out above 10 pixels, everything is released and encoding
                    // restarts; otherwise the export fails. For example, 1080x1920 output with
                    // aspect 0.5625 snaps to 1280, giving a height of 2275, which is too tall, so
                    // the result is 720x1280.
                    if (clipIndex < 1) {
                        computeOutputSize();
                        if (outputWidth > 10 && outputHeight > 10) {
                            if (clipIndex == 0) {
                                clipIndex = -1;
                            }
                            releaseAll();
                            eventHandler.sendEmptyMessage(EVENT_PREPARE_START);
                            return;
                        }
                    }
                    eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    break;
                case EVENT_CLIP:
                    // While paused, the message is dropped. This breaks the clip, frame and render
                    // chain until a new message is posted, which is how the pipeline stops after
                    // video has ended.
                    if (paused) {
                        return;
                    }
                    advanceToNextClip();
                    break;
                case EVENT_RENDER:
                    if (paused) {
                        return;
                    }
                    renderTransition();
                    break;
                case EVENT_FRAME:
                    if (paused) {
                        return;
                    }
                    drainDecoder();
                    break;
                case EVENT_FINISH:
                    if (paused) {
                        return;
                    }
                    // With an audio encoder, the video encoder is drained to end of stream and
                    // paused is set under audioLock. The mix result handlers take the same lock,
                    // so whichever of this code and EVENT_AUDIO_MIX_FINISH or
                    // EVENT_AUDIO_MIX_FAILURE runs second is the one that sends EVENT_AUDIO_MIX.
                    if (audioFormat != null && audioEncoder != null) {
                        emptyOutputCount = 0;
                        drainVideoEncoder(true);
                        int state;
                        synchronized(audioLock) {
                            state = audioMixState;
                            paused = true;
                        }
                        // audioMixState is -1 or 0 while mixing has not ended. In that case
                        // nothing is sent here, and the mix result message sends EVENT_AUDIO_MIX
                        // later because paused is now true.
                        if (state > 0) {
                            paused = true;
                            eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX);
                        }
                        return;
                    }
                    // Without audio, the video encoder is drained to end of stream and the export
                    // goes straight to release.
                    emptyOutputCount = 0;
                    drainVideoEncoder(true);
                    eventHandler.sendEmptyMessage(EVENT_RELEASE);
                    break;
                case EVENT_PAUSE:
                    // Sent once audio encoding is done, or skipped; completion always passes
                    // through EVENT_RELEASE.
                    eventHandler.sendEmptyMessage(EVENT_RELEASE);
                    break;
                case EVENT_FAILURE:
                    release();
                    // A failed export leaves no file behind.
                    if (outputPath != null) {
                        new File(outputPath).delete();
                    }
                    if (listener != null) {
                        listener.onFailure();
                    }
                    break;
                // Frees every resource, then reports success through onPause.
                case EVENT_RELEASE: //释放
                    // Without a video sample in the muxer there is nothing to play: a failure.
                    if (lastEncodedPtsUs < 0) {
                        eventHandler.sendEmptyMessage(EVENT_FAILURE);
                        break;
                    }
                    release();
                    if (listener != null) {
                        listener.onPause();
                    }
                    break;
                // Sent by drainVideoEncoder after the muxer has started with an audio track, so
                // mixing only begins once both tracks are registered.
                case EVENT_AUDIO_MIX_START:
                    startAudioCompose();
                    break;
                case EVENT_AUDIO_MIX_FINISH:
                    // Records the mix result. If video has already finished (paused),
                    // EVENT_AUDIO_MIX is sent now; otherwise EVENT_FINISH sends it later when it
                    // reads this state.
                    synchronized(audioLock) {
                        audioMixState = STATE_MIX_FINISH;
                        if (paused) {
                            eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX);
                        }
                    }
                    break;
                case EVENT_AUDIO_MIX_FAILURE:
                    synchronized(audioLock) {
                        audioMixState = STATE_MIX_FAILURE;
                        if (paused) {
                            eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX);
                        }
                    }
                    break;
                case EVENT_AUDIO_MIX:
                    // On a finished mix the wav is encoded; otherwise the audio track is closed
                    // with a short stretch of silence.
                    handleAudioMix();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Guards adding tracks to the muxer and starting it; the audio and video drain paths both add
     * tracks under this lock.
     */
    final Object muxerLock = new Object();
    /**
     * Set by startExport and cleared by cancelAudioCompose. Every loop in the decode, render and
     * audio paths checks it, and the handler turns all messages into EVENT_FAILURE once it is
     * false.
     */
    volatile boolean running = false;
    /**
     * Set when the last clip has been encoded and the export is waiting on audio. The handler
     * drops clip, frame and render messages while it is set, and reportProgress uses it to tell
     * mixing reports that arrive before video has finished from those after.
     */
    volatile boolean paused = false;
    /**
     * Holds System.nanoTime() taken when the video encoder starts.
     */
    long presentationOffsetUs = 0;

    /**
     * Decoder timestamp of the first drawn frame of the current video clip, or -1 before it.
     * clipElapsedUs is measured from it, so clip time starts at zero on that frame. For example,
     * with a trim start of 2000 ms and frames every 33 ms, the frames at 2000 and 2033 ms are
     * warm-up and the one at 2066 ms becomes time zero.
     */
    long lastVideoPtsUs = -1;

    //当前用于计算进度的ptsUs
    long currentPtsUs = 0;

    /**
     * Index of the clip being produced: -1 before the first, incremented by advanceToNextClip.
     * Reaching the clip count ends the video phase.
     */
    int clipIndex = 0;

    /**
     * EGL wrapper around the video encoder's input surface. The renderer draws into it, and
     * drainEncoders sets its frame time and swaps its buffers.
     */
    private CodecInputSurface inputSurfaceWrapper = null;

    /**
     * Created in startExport. It prepares the filter group for each clip or transition and
     * receives progress and timeline time for each frame.
     */
    TimelineRenderer timelineRenderer = null;

    /**
     * 0 while a video clip is decoding, so drainEncoders takes clip time from decoder timestamps.
     * 1 for image clips and transitions, whose loops advance clipElapsedUs themselves.
     */
    int timeSource = 0;

    /**
     * When set, drainEncoders asks for another render up to 10 times instead of decoding the next
     * frame, and encoded video samples are released and the encoder flushed instead of being
     * written.
     */
    boolean audioMuted = false;

    boolean skipCheck = false;

    /**
     * Number of those repeated render requests in a row; reset when drainEncoders finishes
     * normally.
     */
    int postRetries = 0;

    /**
     * Output width divided by height. startExport and the size probe set it, and computeOutputSize
     * uses it to fit the snapped size.
     */
    float aspectRatio = 1.0f;

    /**
     * GL renderer that draws the source through filterGroup at output size. This object is its
     * listener, so drawn frames come back through drainEncoders, onTextureUpdated and
     * setSurfaceTexture.
     */
    VideoRenderer renderer;
    List<MatrixUtils> filterList;
    FilterGroup filterGroup;
    ImageDisplayHelper extraFilter;
    StickerFilter imageFilter;
    private GifFilter gifFilter;
    ArrayList<SpecialEffectRes> effectList;
    private List<FunctionFilterHelper> functionFilters;
    private ArrayList<ParticleTrack> particleTracks;

    /**
     * Stickers, each with a start and end time in timeline milliseconds; visibleImages holds the
     * ones shown at the current time.
     */
    ArrayList<VideoImage> imageList;
    List<VideoImage> visibleImages;
    private List<VideoGif> gifs;
    Context context;

    /**
     * In the constructor, true only when the music file exists. startFilters recomputes it from
     * audioSourceCount.
     */
    boolean hasAudio = false;

    /**
     * Audio inputs counted in startFilters: 1 for the music file, or, when there is no music, the
     * number of video clips that report an audio track.
     */
    int audioSourceCount = 0;

    /**
     * Background music settings: the cut range in milliseconds inside the file, the repeat flag
     * and the volume. The constructor shortens the cut to the timeline length.
     */
    String bgMusicPath = null;
    int bgMusicCutStartMs = 0;
    int bgMusicCutEndMs = 0;
    int bgMusicLengthMs = 0;
    int bgMusicTotalMs = 0;
    float bgMusicVolume = 1.0f;
    int bgMusicParam = 0;
    boolean bgMusicRepeat = false;

    /**
     * Current clip's fit type: 2 draws center-crop, 3 to 6 center-inside over the clip's
     * background color, and 3 to 7 also fill cropRect. advanceToNextClip replaces it for each
     * clip.
     */
    int scaleMode = 1;
    boolean effectRepeat = false;
    int effectParam = 20;
    /**
     * ARGB color behind the picture, taken from each clip.
     */
    int backgroundColor = 0xff000000;

    int cutOffset = 0;

    /**
     * Duration of the current video file from its metadata, in milliseconds.
     */
    int clipDurationMs = 0;

    /**
     * Length of the part of the file being used (trim end minus trim start). onTextureUpdated
     * divides played time by it.
     */
    int trimLengthMs = 0;

    /**
     * False only when the clip uses the whole file from 0 to its duration.
     */
    boolean trimmed = false;

    /**
     * Where decoding of the current clip starts: the extractor seeks before it, and frames earlier
     * than it are not counted.
     */
    int trimStartMs = 0;

    /**
     * Exclusive end of the samples fed to the decoder; -1 means no end limit in feedDecoder.
     */
    int trimEndMs = -1;

    /**
     * Clips from the parameters. inputOperator wraps the same list and supplies counts, per-clip
     * start times, total duration and a bitmap cache.
     */
    ArrayList<InputRes> clips;
    InputOperator inputOperator;
    VideoConvertParam convertParam;
    String configDir;

    /**
     * 0 means templateDir is read from assets; any other value means a file path.
     */
    int configMode;

    TemplateManager configManager;

    /**
     * Width, height and rotation of the current video clip. Width and height are as stored in the
     * file, before the rotation is applied.
     */
    int sourceWidth = 0;
    int sourceHeight = 0;
    int sourceRotation = 0;
    /**
     * Requested output size. startExport and computeOutputSize keep it even, and the encoder size
     * probe may replace it.
     */
    int outputWidth = 0;
    int outputHeight = 0;

    private ExportListener listener = null;

    /**
     * With null parameters every field stays at its default; startExport then finds inputOperator
     * null and fails.
     */
    public VideoConvertTask(Context context, VideoConvertParam params){
        this.context = context;
        convertParam = params;
        if (convertParam == null) {
            return;
        }

        clips = convertParam.inputResList;
        inputOperator = new InputOperator(clips);

        currentVideoPath = null;
        outputPath = convertParam.outputPath;
        trimStartMs = 0;
        trimEndMs = -1;
        effectList = convertParam.effectList;
        particleTracks = convertParam.particleTracks;
        functionFilters = convertParam.filterHelpers;
        encoderReady = false;

        imageList = convertParam.videoImageList;
        gifs = convertParam.gifList;
        outputWidth = convertParam.width;
        outputHeight = convertParam.height;
        bgMusicPath = convertParam.musicPath;
        // The music is only kept if its file exists; an exception while checking is logged and the
        // path is left as it was.
        if (bgMusicPath != null) {
            try {
                File f = new File(bgMusicPath);
                if (!f.exists()) {
                    bgMusicPath = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            hasAudio = (bgMusicPath != null);
            bgMusicCutStartMs = convertParam.musicCutStartMs;
            bgMusicCutEndMs = convertParam.musicCutEndMs;
            bgMusicParam = convertParam.musicParam;
            bgMusicTotalMs = convertParam.musicDurationMs;
            bgMusicParam = convertParam.musicParam;
            bgMusicVolume = convertParam.musicVolume;
            bgMusicRepeat = convertParam.musicRepeat == 1;
            // A cut end of -1 means the music is used up to its end.
            if (bgMusicCutEndMs == -1) {
                bgMusicCutEndMs = bgMusicTotalMs;
            }
            bgMusicLengthMs = bgMusicCutEndMs - bgMusicCutStartMs;
            //bgmusic裁剪
            int totalMs = inputOperator.getTotalDuration();
            // Music longer than the timeline is cut to it. For example, a 5000 to 65000 ms cut on
            // a 30000 ms timeline becomes 5000 to 35000 ms.
            if (totalMs > 1 && bgMusicLengthMs > totalMs) {
                bgMusicCutEndMs = bgMusicCutStartMs + totalMs;
                bgMusicLengthMs = bgMusicCutEndMs - bgMusicCutStartMs;
            }
        }

        configDir = convertParam.templateDir;
        configMode = convertParam.templateMode;
        // Templates come from config.json in templateDir, read from assets when templateMode is 0.
        if (!TextUtils.isEmpty(configDir)) {
            String path = configDir + File.separator + "config.json";
            boolean isAsset = configMode == 0;
            TemplateConfig config = JsonLoader.load(context, path, isAsset, TemplateConfig.class);
            if (config != null) {
                // A template needing a newer TemplateManager.VERSION makes the constructor return
                // here, leaving configManager null and every clip's template unset.
                if (TemplateManager.VERSION < config.minVersion) {
                    //不支持当前版本
                    return;
                }
                configManager = new TemplateManager();
                configManager.load(context, config, configDir, configMode == 0);

                TemplateConfig loadedConfig = configManager.config;
                if (loadedConfig != null) {
                    List<TemplateItem> trans = loadedConfig.transitions;
                    // Links each clip, and each clip's transition, to the TemplateItem with the
                    // same id; the first match wins, and negative ids are skipped.
                    if (trans != null && clips != null) {
                        for (InputRes clip : clips) {
                            if (clip.templateId >= 0) {
                                for (TemplateItem item : trans) {
                                    if (clip.templateId == item.id) {
                                        clip.template = item;
                                        break;
                                    }
                                }
                            }
                            TransRes res = clip.getTransRes();
                            if (res != null && res.templateId >= 0) {
                                for (TemplateItem item : trans) {
                                    if (res.templateId == item.id) {
                                        res.template = item;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                inputOperator.setTemplateManager(configManager);
            }
        }
    }

    public boolean hasEncoder() {
        return videoEncoder != null;
    }

    /**
     * Prepares the timeline renderer for a video clip, takes the filter group it builds, appends
     * the sticker and gif filters, brings effects to the current timeline time and installs the
     * group. renderVideoClip calls it only after the decoder is set up and the seek has worked.
     */
    private void switchClip(InputRes clip) {
        if (timelineRenderer == null) {
            return;
        }
        timelineRenderer.prepareVideo(clip);
        filterGroup = timelineRenderer.getFilterGroup();
        setupFilters(false);
        updateEffects((int)((totalElapsedUs + clipElapsedUs) / 1000));
        renderer.setFilter(filterGroup);
    }

    /**
     * Builds the output side: an AVC encoder fed from a surface, the MP4 muxer at outputPath, the
     * encoder input surface (which also starts the encoder), the GL renderer and, if there is
     * audio, an AAC encoder. Any exception releases everything and returns false, which
     * startEncoding turns into EVENT_FAILURE.
     */
    private boolean startFilters() {
        boolean ok = false;
        try {
            int width = outputWidth;
            int height = outputHeight;
            videoEncoderFormat = MediaFormat.createVideoFormat(MIME_VIDEO_AVC, width, height);
            videoEncoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            int bitrate = convertParam.bitRate;
            // A bit rate of zero or less in the parameters is replaced by computeBitrate's
            // estimate for the output size.
            if (bitrate <= 0) {
                bitrate = computeBitrate(width, height);
            }
            videoEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, convertParam.frameRate);
            videoEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, convertParam.iFrameInterval);

            videoEncoder = MediaCodec.createEncoderByType(MIME_VIDEO_AVC);
            videoEncoder.configure(videoEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaMuxer creates or truncates the file at outputPath here.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // createInputSurface must come between configure and start of the encoder.
            // releaseEglSurface only calls makeCurrent on that surface, so the GL objects built
            // below belong to the context that draws into the encoder.
            createInputSurface();
            releaseEglSurface();

            filterList = new ArrayList<>();

            // Starts as a group holding one MatrixUtils stage marked as final output; switchClip
            // and the clip renderers later replace it with the timeline renderer's group.
            filterGroup = new FilterGroup(filterList);

            extraFilter = new ImageDisplayHelper();
            filterGroup.setFinalOutput(true);
            MatrixUtils last = new MatrixUtils();
            filterGroup.addFilter(last);

            renderer = new VideoRenderer(this, filterGroup, sourceWidth, sourceHeight, width, height);
            renderer.setListener(this);
            renderer.setBackgroundColor(0, 0, 0, 1);
            // Fit type 2 fills the frame by cropping; 3 to 6 fit the whole picture over the
            // background color; any other value fits inside over black.
            if (scaleMode == 2) {
                renderer.setScaleType(ImageDisplay.ScaleType.CENTER_CROP);
            }
            else if (scaleMode == 3 ||
                    scaleMode == 4 ||
                    scaleMode == 5 ||
                    scaleMode == 6) {

                renderer.setScaleType(ImageDisplay.ScaleType.CENTER_INSIDE);
                renderer.setBackgroundColor((float)Color.red(backgroundColor) / 255.0f,
                        (float)Color.green(backgroundColor) / 255.0f,
                        (float)Color.blue(backgroundColor) / 255.0f,
                        1);
            }
            else {
                renderer.setScaleType(ImageDisplay.ScaleType.CENTER_INSIDE);
            }

            renderer.reset();

            progressStart = 1;
            progressScale = 0;
            // Audio sources are the music alone when it exists, otherwise the video clips with an
            // audio track. With none, no AAC encoder is made and the export is video only.
            if (bgMusicPath != null) {
                audioSourceCount++;
            }
            if (bgMusicPath == null) {
                audioSourceCount+= countVideoSources();
            }
            if (audioSourceCount > 0) {
                hasAudio = true;
            }
            else {
                hasAudio = false;
            }
            // The AAC encoder is started now but gets no input until the mixed wav is ready. Its
            // format change lets drainVideoEncoder add the audio track before the muxer starts.
            if (hasAudio) {
                progressStart = 0.7f;
                progressScale = 0.3f;

                audioFormat = new MediaFormat();
                audioFormat.setString(MediaFormat.KEY_MIME, MIME_AUDIO_AAC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
                // Input buffers of up to 65536 bytes; mixAudioWithPcm sizes its read array to
                // whatever each buffer actually offers.
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);//AACObjectLC
                audioEncoder = MediaCodec.createEncoderByType(MIME_AUDIO_AAC);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }
            // encoderReady gates drainVideoEncoder; it is also cleared when a decoder fails to
            // configure.
            encoderReady = true;
            renderer.requestRender();
            ok = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            release();
        }
        if (ok) {
            encoderReady = true;
        }
        return ok;
    }

    /**
     * Counts video clips (type 0) whose metadata does not say "no" to having audio. A missing
     * value counts as no audio, and files that fail to open are skipped. One retriever serves
     * every clip and is released at the end.
     */
    private int countVideoSources() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int videoCount = 0;
        for(int i = 0; i < inputOperator.getCount(); ++i) {
            InputRes res = inputOperator.getInputRes(i);
            if (res != null && res.type == 0) {
                try {
                    retriever.setDataSource(res.path);
                    String flag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                    if(flag != null && !"no".equalsIgnoreCase(flag)) {
                        videoCount++;
                    }
                }
                catch (Exception ignored) {

                }
            }
        }
        try {
            retriever.release();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return videoCount;
    }

    /**
     * Opens the clip's file for decoding: drops the previous decoder, checks the clip is a
     * readable video, reads size, duration and rotation, sets the trim range, opens an extractor
     * on the video track, and sets the renderer's crop rectangle and rotation. Any missing piece
     * returns false and renderVideoClip moves on.
     */
    private boolean prepareVideoSource(InputRes clip) {
        videoDecoderFormat = null;
        if (videoDecoder != null) {
            try{
                videoDecoder.stop();
                videoDecoder.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                videoDecoder = null;
            }
        }
        if (clip == null) {
            return false;
        }
        int type = clip.type;
        if (type != 0) {
            return false;
        }
        currentVideoPath = clip.path;
        File file = new File(currentVideoPath);
        if (!file.exists()) {
            return false;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(currentVideoPath);
            // A file without a video stream is refused, as is one whose duration, width or height
            // is zero or missing; text that isn't a number lands in the catch and also returns
            // false.
            String string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if(string == null || "no".equalsIgnoreCase(string)) {
                return false;
            }

            string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (string != null && !TextUtils.isEmpty(string)) {
                clipDurationMs = Integer.parseInt(string);
            }
            else {
                clipDurationMs = 0;
            }

            string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (string != null && !TextUtils.isEmpty(string)) {
                sourceHeight = Integer.parseInt(string);
            }
            else {
                sourceHeight = 0;
            }

            string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (string != null && !TextUtils.isEmpty(string)) {
                sourceWidth = Integer.parseInt(string);
            }
            else {
                sourceWidth = 0;
            }
            string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (string != null && !TextUtils.isEmpty(string)) {
                sourceRotation = Integer.parseInt(string);
            }
            else {
                sourceRotation = 0;
            }

            if (clipDurationMs == 0 || sourceWidth == 0 || sourceHeight == 0) {
                return false;
            }

            // The file's rotation is then replaced by the clip's rotation, brought into 0 to 359.
            // For example, a clip rotation of -90 gives (-90 % 360 + 360) % 360 = 270.
            if (sourceRotation < 0) {
                sourceRotation = 0;
            }
            // The clip's rotation starts at the file's (VideoMainActivity, ShareActivity) and
            // carries the editor's turns, so it is the one drawn.
            sourceRotation = (clip.rotation % 360 + 360) % 360;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A clip end of -1 means up to the file's end. For example, start 1000 and end -1 on an
        // 8000 ms file give a trim of 1000 to 8000 ms and a length of 7000 ms.
        int inputStartMs = (int)clip.startMs;
        trimStartMs = inputStartMs;
        int inputEndMs = (int)clip.endMs;
        if (inputEndMs == -1) {
            trimEndMs = clipDurationMs;
        }
        else {
            trimEndMs = inputEndMs;
        }
        trimLengthMs = trimEndMs - trimStartMs;

        // An empty or reversed range is refused.
        if (trimLengthMs < 1) {
            return false;
        }

        //是否需要裁剪
        trimmed = true;
        // The range counts as untrimmed only when it is exactly 0 to the file's duration.
        if (trimStartMs == 0 && trimEndMs == clipDurationMs) {
            trimmed = false;
        }

        // Any earlier extractor is released before a new one is opened on the same path.
        if (videoExtractor != null) {
            try {
                videoExtractor.release();
            }
            catch (Exception e) {

            }
            finally {
                videoExtractor = null;
            }
        }

        videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(currentVideoPath);
        }
        catch (Exception e) {
            e.printStackTrace();

            try {
                videoExtractor.release();
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
            finally {
                videoExtractor = null;
            }
        }
        // setDataSource failing leaves the extractor null here.
        if (videoExtractor == null) {
            return false;
        }
        videoDecoderFormat = null;
        // Each video track found is selected, and the format of the last one is kept for the
        // decoder; no video track means the clip is refused.
        for(int i = 0; i < videoExtractor.getTrackCount(); ++i) {
            MediaFormat mediaFormat = videoExtractor.getTrackFormat(i);
            String codeType = mediaFormat.getString(MediaFormat.KEY_MIME);
            if(codeType.startsWith("video/")) {
                videoExtractor.selectTrack(i);
                videoDecoderFormat = mediaFormat;
            }
        }
        if (videoDecoderFormat == null) {
            try {
                videoExtractor.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                videoExtractor = null;
            }
            return false;
        }
        // For fit modes 3 to 7, works out where the picture lands when fitted inside the output,
        // using the size as displayed after rotation.
        if (scaleMode == 3 ||
                scaleMode == 4 ||
                scaleMode == 5 ||
                scaleMode == 6 ||
                scaleMode == 7) {

            int vw = sourceWidth;
            int vh = sourceHeight;
            int rotation = sourceRotation;
            // At 90 or 270 degrees the displayed picture is the file's height wide and width tall.
            if (rotation == 90 || rotation == 270) {
                int tmp = vh;
                vh = vw;
                vw = tmp;
            }
            int ow = outputWidth;
            int oh = outputHeight;
            int drawWidth;
            int drawHeight;
            // A wider-than-tall picture fills the output width; a taller one fills the height; a
            // square one fills both. For example, 1920x1080 into 720x1280 draws at 720x405.
            if (vw > vh) {
                drawHeight = (int)(vh * ow * 1.0f / vw);
                drawWidth = ow;
            }
            else {
                if (vh != vw) {
                    drawWidth = (int)(vw * oh * 1.0f / vh);
                }
                else {
                    drawWidth = ow;
                }
                drawHeight = oh;
            }
            // Vertical inset as a fraction of output height. For the 720x405 example, (1280 - 405
            // + 2) / 2 / 1280 is about 0.343, so the picture spans about 0.343 to 0.657.
            if (oh != drawHeight) {
                cropRect[1] = (oh - drawHeight + 2) / 2.0f / oh;
            }
            else {
                cropRect[1] = 0;
            }
            cropRect[3] = 1 - cropRect[1];
            // For modes 4 and 5 the horizontal edges are stored in units of output height, and
            // multiplying by unit = oh / ow below turns them back into fractions of the width
            // before the renderer receives them.
            if (scaleMode != 4 && scaleMode != 5) {
                if (ow != drawWidth) {
                    cropRect[0] = (ow - drawWidth + 2) / 2.0f / ow;
                }
                else {
                    cropRect[0] = 0;
                }
                cropRect[2] = 1 - cropRect[0];
            }
            else {
                if (ow != drawWidth) {
                    cropRect[0] = (ow - drawWidth + 2) / 2.0f / oh;
                }
                else {
                    cropRect[0] = 0;
                }
                cropRect[2] = (float) ow / oh - cropRect[0];
            }
            float unit = scaleMode == 4 || scaleMode == 5 ? (float) oh / ow : 1;
            renderer.setCropRect(new RectF(cropRect[0] * unit, cropRect[1], cropRect[2] * unit, cropRect[3]));
        }
        else {
            renderer.setCropRect(null);
        }

        // Only exact quarter turns are mapped; any other angle draws unrotated.
        if (sourceRotation == 90) {
            renderer.setRotation(Rotation.ROTATION_90);
        }
        else if (sourceRotation == 180) {
            renderer.setRotation(Rotation.ROTATION_180);
        }
        else if (sourceRotation == 270) {
            renderer.setRotation(Rotation.ROTATION_270);
        }
        else {
            renderer.setRotation(Rotation.NORMAL);
        }
        return true;
    }

    /**
     * Snaps the longer side down to 1920, 1280, 720 or 640, fits the other side with aspectRatio,
     * and makes both even. A longer side of 640 or less gives 0, which makes EVENT_PREPARE_ALL
     * fail its 10-pixel check.
     */
    private void computeOutputSize() {
        int size = Math.max(outputWidth, outputHeight);
        if (size > 1920) {
            size = 1920;
        }
        else if (size > 1280) {
            size = 1280;
        }
        else if (size > 720) {
            size = 720;
        }
        else if (size > 640) {
            size = 640;
        }
        else {
            size = 0;
        }
        float ratio = aspectRatio;
        int width = size;
        int height = (int)((1.0f * size) / ratio);
        // If the height comes out above the snapped size, the picture is taller than wide, so the
        // height becomes the snapped size and the width is scaled instead.
        if (height > size) {
            width = (int)(size * ratio);
            height = size;
        }
        // Both sides are made even, since AVC encoders working in 4:2:0 color need even
        // dimensions.
        if (height % 2 == 1) {
            height--;
        }
        if (width % 2 == 1) {
            width--;
        }
        outputWidth = width;
        outputHeight = height;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void setCutOffset(int offset) {
        cutOffset = offset;
    }

    /**
     * Starts an export. It fails at once when there are no clips or the timeline has no length,
     * otherwise builds the timeline renderer and either starts encoding or first asks
     * EncoderSizeProbe for a size the encoder accepts.
     */
    public void startExport() {
        paused = false;
        if (inputOperator == null
                || inputOperator.getCount() <= 0
                || inputOperator.getTotalDuration() < 1) {
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
            return;
        }
        // Odd sizes lose one pixel, for example 721 becomes 720.
        if (outputWidth % 2 != 0) {
            outputWidth -= 1;
        }
        if (outputHeight % 2 != 0) {
            outputHeight -= 1;
        }
        inputOperator.setOutputSize(outputWidth, outputHeight);

        timelineRenderer = new TimelineRenderer(context, true);
        timelineRenderer.setSurfaceSize(outputWidth, outputHeight);
        timelineRenderer.setInputOperator(inputOperator);
        timelineRenderer.setOutputSize(outputWidth, outputHeight);
        timelineRenderer.setScaleMode(scaleMode);
        timelineRenderer.setEffectParam(effectParam, effectRepeat);
        timelineRenderer.setBackgroundColor(backgroundColor);
        // Forwards the timeline renderer's requests to the GL renderer. Each call checks for null
        // because the GL renderer is only created later, in startFilters.
        timelineRenderer.setListener(new TimelineRenderer.Listener() {
            @Override
            public void onRequestRender() {
                if (renderer != null) {
                    renderer.requestRender();
                }
            }

            @Override
            public void onBackgroundEnabled(boolean flag) {
                if (renderer != null) {
                    renderer.setDrawBackgroundImage(flag);
                }
            }

            @Override
            public void onPositionChanged(int i) {

            }
            @Override
            public void onDurationChanged(int i) {

            }
            @Override
            public void onPlayStateChanged(boolean flag) {

            }
            @Override
            public void onMessage(String s) {

            }
            @Override
            public void onFilterChanged(MatrixUtils filter) {

            }
            @Override
            public void onRotate(int rotate) {
            }

            @Override
            public void onResetRenderer() {
                if (renderer != null) {
                    renderer.reset();
                }
            }

            @Override
            public void onContentSizeChanged(int width, int height) {
                if (renderer != null) {
                    renderer.setContentSize(width, height);
                }
            }

            @Override
            public void onImageRegion(int left, int top, int width, int height, String filePath, float mirrorV, float mirrorH) {
            }

            @Override
            public void onBackgroundBitmap(Bitmap bitmap) {
                // A usable background bitmap is drawn upright and unmirrored. The bitmap, null
                // included, is always handed on to the renderer.
                if (renderer != null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        renderer.setRotation(Rotation.NORMAL);
                        renderer.setMirrorVertical(false);
                        renderer.setMirrorHorizontal(false);
                        renderer.setDrawBackgroundImage(true);
                    }
                    renderer.setBackgroundImage(bitmap, false);
                }
            }

            @Override
            public void onScaleModeChanged(int fitType) {
                if (renderer != null) {
                    ImageDisplay.ScaleType scaleType = ImageDisplay.ScaleType.CENTER_INSIDE;
                    if (fitType < 3) {
                        scaleType = ImageDisplay.ScaleType.CENTER_CROP;
                    }
                    renderer.setScaleType(scaleType);
                }
            }

            @Override
            public void onBackgroundColor(int color) {
                if (renderer != null) {
                    renderer.setBackgroundColor((float)Color.red(color) / 255.0f,
                            (float)Color.green(color) / 255.0f,
                            (float)Color.blue(color) / 255.0f,
                            (float)Color.alpha(color) / 255.0f);
                }
            }

            @Override
            public void onRotationChanged(int rotation, boolean mirrorVertical, boolean mirrorHorizontal) {
                if (renderer != null) {
                    // Brings any angle into 0 to 359; for example -450 becomes -90 and then 270.
                    while(rotation < 0) {
                        rotation += 360;
                    }
                    rotation = rotation % 360;
                    if (rotation == 90) {
                        renderer.setRotation(Rotation.ROTATION_90);
                    }
                    else if (rotation == 180) {
                        renderer.setRotation(Rotation.ROTATION_180);
                    }
                    else if (rotation == 270) {
                        renderer.setRotation(Rotation.ROTATION_270);
                    }
                    else {
                        renderer.setRotation(Rotation.NORMAL);
                    }
                    renderer.setMirrorVertical(mirrorVertical);
                    renderer.setMirrorHorizontal(mirrorHorizontal);
                }
            }
            @Override
            public void onMirrorChanged(boolean mirrorV) {
            }

            @Override
            public void onInvalidate() {
                if (renderer != null) {
                    renderer.setForceRefresh(true);
                }
            }
        });

        if (effectList != null && effectList.size() > 0) {
            SpecialEffectShowManager manager = new SpecialEffectShowManager();
            for(SpecialEffectRes effect : effectList) {
                manager.addEffect(effect);
            }
            timelineRenderer.setEffectManager(manager);//选择特效
        }

        if (particleTracks != null && particleTracks.size() > 0) {
            //画笔
            timelineRenderer.setParticleTracks(particleTracks);
        }

        if (timelineRenderer != null) {
            timelineRenderer.setFunctionFilters(functionFilters);
        }

        aspectRatio = 1.0f * outputWidth / outputHeight;
        running = true;
        // Allows one audio mixing thread to be started for this export.
        threadStarted = false;
        if (!convertParam.probeEncoderSize) {
            startEncoding();

        } else {
            // duration here holds the largest longer side among the video clips, and beatClip is
            // the clip that has it. For example, clips of 1920x1080 and 720x1280 give 1920 and
            // 1280, so the first clip is used for the probe.
            InputRes beatClip = null;
            int duration = 0;
            for(InputRes clip : clips) {
                if (clip == null) {
                    continue;
                }
                int type = clip.type;
                if (type == 0) {
                    int v = clip.videoWidth;
                    if (v <= clip.videoHeight) {
                        v = clip.videoHeight;
                    }
                    if (v > duration) {
                        duration = v;
                        beatClip = clip;
                    }
                }
            }
            EncoderSizeProbe convertor = new EncoderSizeProbe();
            if (duration > 0 && beatClip != null) {
                // The probe reports either a size or a failure. A size replaces the output size
                // and aspect ratio, and the work continues on eventHandler through
                // EVENT_PREPARE_START.
                convertor.probeWithVideo(beatClip.path, outputWidth, outputHeight, convertParam.frameRate, convertParam.bitRate, convertParam.iFrameInterval, new EncoderSizeProbe.Callback() {
                    @Override
                    public void onSize(int width, int height) {
                        outputWidth = width;
                        outputHeight = height;
                        aspectRatio = 1.0f * width / height;
                        timelineRenderer.setOutputSize(width, height);
                        eventHandler.sendEmptyMessage(EVENT_PREPARE_START);
                    }

                    @Override
                    public void onFailure() {
                        eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    }
                });
            }
            else {
                convertor.probe(outputWidth, outputHeight, convertParam.frameRate, convertParam.bitRate, convertParam.iFrameInterval, new EncoderSizeProbe.Callback() {
                    @Override
                    public void onSize(int width, int height) {
                        outputWidth = width;
                        outputHeight = height;
                        aspectRatio = 1.0f * width / height;
                        timelineRenderer.setOutputSize(width, height);
                        eventHandler.sendEmptyMessage(EVENT_PREPARE_START);
                    }

                    @Override
                    public void onFailure() {
                        eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    }
                });
            }
        }
    }

    /**
     * Builds the encoder and renderer and, if the video encoder, its format and the muxer all
     * exist, resets the per-export counters and sends EVENT_CLIP. If any of them is missing it
     * sends EVENT_FAILURE.
     */
    private void startEncoding() {

        startFilters();
        int event = EVENT_CLIP;
        if (videoEncoderFormat != null && videoEncoder != null && muxer != null) {
            needsRefresh = false;
            pendingTimeUs = 0;
            pendingCount = 0;
            lastEncodedPtsUs = -1;
            blendStart = 0.4f;
            blendEnd = 0.6f;
            audioMuted = false;
            skipCheck = false;

            totalElapsedUs = 0;
            // -1 so that the first EVENT_CLIP opens clip 0.
            clipIndex = -1;
            clipElapsedUs = 0;
            warmupCount = -1;
            timeSource = 1;
            needsRefresh = true;
            needsRefresh = false;
        }
        else {
            event = EVENT_FAILURE;
        }

        eventHandler.sendEmptyMessage(event);
    }

    /**
     * Closes the clip just finished and opens the next: its elapsed time is added to the total,
     * its decoder and extractor are released, and the timeline renderer gets the new start time
     * and index. After the last clip EVENT_FINISH is sent; missing clips and video clips without a
     * path are skipped.
     */
    private void advanceToNextClip() {

        if (timelineRenderer == null) {
            return;
        }

        outputEnded = false;
        needsRefresh = false;
        clipIndex++;
        totalElapsedUs += clipElapsedUs;
        clipElapsedUs = 0;

        releaseExtractorAndDecoder();

        // Timeline start of the next clip in milliseconds plus 2; for example, 4,000,000 µs
        // elapsed gives 4002.
        timelineRenderer.setClipStartMs((int)(totalElapsedUs / 1000) + 2);
        timelineRenderer.setClipIndex(clipIndex);

        int clipsSize = inputOperator.getCount();
        if (clipIndex >= clipsSize) {
            eventHandler.sendEmptyMessage(EVENT_FINISH);
            return;
        }

        InputRes clip = inputOperator.getInputRes(clipIndex);
        if (clip == null) {
            eventHandler.sendEmptyMessage(EVENT_CLIP);
            return;
        }

        scaleMode = clip.fitType;
        effectParam = clip.effectParam;

        // Effect repetition applies only with fit types above 2.
        if (scaleMode > 2 && clip.isEffectRepeat()) {
            effectRepeat = true;
        }
        else {
            effectRepeat = false;
        }

        backgroundColor = clip.backgroundColor;
        timelineRenderer.setScaleMode(scaleMode);
        timelineRenderer.setEffectParam(effectParam, effectRepeat);
        timelineRenderer.setBackgroundColor(backgroundColor);

        int clipType = clip.type;
        // Any type other than 0 is handled as an image clip.
        if (clipType != 0) {
            renderImageClip(clip);
            return;
        }
        String path = clip.path;
        if (path == null || TextUtils.isEmpty(path)) {
            eventHandler.sendEmptyMessage(EVENT_CLIP);
            return;
        }

        renderVideoClip(clip);
    }

    /**
     * Sets up decoding of one video clip and starts the frame loop with EVENT_FRAME. A decoder
     * that cannot be configured fails the export; any other setup failure fails an export of one
     * clip, but with several clips (or a null list) just moves on to the next.
     */
    private void renderVideoClip(InputRes clip) {
        if (timelineRenderer == null || clip == null) {
            return;
        }
        if (prepareVideoSource(clip)) {
            if (!configureDecoder()) {
                eventHandler.sendEmptyMessage(EVENT_FAILURE);
                return;
            }
            if (videoExtractor != null && videoEncoder != null && videoDecoder != null) {
                warmupCount = -1;
                timeSource = 1;
                outputEnded = false;
                inputEnded = false;
                if (seekVideo()) {
                    // Clip time is now measured from decoder timestamps, starting with the two
                    // warm-up frames and no drawn frame yet.
                    lastVideoPtsUs = -1;
                    warmupCount = 0;
                    timeSource = 0;
                    frameReady = false;
                    if (!running) {
                        eventHandler.sendEmptyMessage(EVENT_FAILURE);
                        return;
                    }

                    switchClip(clip);

                    if (renderer != null) {
                        // The clip's background color, alpha included, is applied to the renderer
                        // for this clip.
                        int color = clip.backgroundColor;
                        float red = (float)Color.red(color) / 255.0f;
                        float green = (float)Color.green(color) / 255.0f;
                        float blue = (float)Color.blue(color) / 255.0f;
                        float alpha = (float)Color.alpha(color) / 255.0f;
                        renderer.setBackgroundColor(red, green, blue, alpha);
                    }
                    eventHandler.sendEmptyMessage(EVENT_FRAME);
                    return;
                }
            }
        }
        ArrayList<InputRes> items = clips;
        if (items != null && items.size() <= 1) {
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
        }
        else {
            eventHandler.sendEmptyMessage(EVENT_CLIP);
        }
    }

    /**
     * Stops and releases the decoder, encoders, surfaces and muxer, each in its own try so one
     * failure does not keep the rest alive. muxer.stop finalises the MP4. Resetting the track
     * indexes and muxerStarted lets EVENT_PREPARE_ALL start again from a clean state.
     */
    private void releaseAll() {
        try {
            if (videoExtractor != null) {
                videoExtractor.release();
                videoExtractor = null;
            }
        }
        catch (Exception e) {
            videoExtractor = null;
        }
        try {
            if (videoDecoder != null) {
                videoDecoder.stop();
            }
        }
        catch (Exception e) {
        }
        try {
            if (videoDecoder != null) {
                videoDecoder.release();
                videoDecoder = null;
            }
        }
        catch (Exception e) {
            videoDecoder = null;
        }
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
        try {
            if (videoEncoder != null) {
                videoEncoder.stop();
            }
        }
        catch (Exception e) {
        }
        try {
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
        }
        catch (Exception e) {
            videoEncoder = null;
        }
        try {
            if (audioEncoder != null) {
                audioEncoder.stop();
            }
        }
        catch (Exception ignored) {
        }
        try {
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }
        }
        catch (Exception e) {
            audioEncoder = null;
        }
        try {
            if (inputSurfaceWrapper != null) {
                inputSurfaceWrapper.release();
                inputSurfaceWrapper = null;
            }
        }
        catch (Exception e) {
            inputSurfaceWrapper = null;
        }
        try {
            if (muxer != null) {
                muxer.stop();
            }
        } catch (Exception e) {
        }
        try {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }
        catch (Exception e) {
            muxer = null;
        }
        videoDecoderFormat = null;
        videoEncoderFormat = null;
        audioFormat = null;
        muxerStarted= false;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
    }

    /**
     * Sends progress to the listener at most once every 300 ms, after clamping the input to 0..1.
     * Mode 0 is video encoding, mapped to 0..progressStart; with audio, 0.5 gives 0.35. Mode 1 is
     * mixing and mode 2 is writing audio samples; both fill the part above progressStart.
     */
    private void reportProgress(int mode, float progress) {
        if (listener == null) {
            return;
        }
        long ms = System.currentTimeMillis();
        if (ms - lastProgressMs <= 300) {
            return;
        }
        lastProgressMs = ms;
        float modifier = 0;
        if (progress < 0) {
            progress = 0;
        }
        else if (progress > 1) {
            progress = 1;
        }
        float adjustProgress;

        if (mode > 0) {
            // Mixing reports that arrive before video has finished set lastAudioProgress to 0 and
            // are not shown. The first one afterwards becomes the baseline. For example, a
            // baseline of 0.6 followed by 0.8 gives 0.7 + 0.2 / 0.4 * 0.4 * 0.3 = 0.76.
            if (mode == 1) {
                if (!paused) {
                    lastAudioProgress = 0;
                    return;
                }
                if (lastAudioProgress == 0) {
                    lastAudioProgress = progress;
                }
                adjustProgress = progressStart + (progress - lastAudioProgress) / (1 - lastAudioProgress) *
                        blendStart * progressScale;
            }
            else {
                // Audio writing starts from the share already given to mixing. With a baseline of
                // 0.6 the modifier is 0.4 * 0.4 = 0.16, so half the samples written gives 0.7 +
                // (0.5 * 0.84 + 0.16) * 0.3, which is 0.874.
                if (lastAudioProgress > 0) {
                    modifier = blendStart * (1 - lastAudioProgress);
                }
                adjustProgress = progressStart + (progress * (1 - modifier) +
                        modifier) * progressScale;
            }
        }
        else {
            adjustProgress = progressStart * progress;
        }
        listener.onProgress(adjustProgress);
    }

    /**
     * Starts at -1; mixing reports set it to 0 and then to the baseline used for audio progress.
     */
    float lastAudioProgress = -1;
    long lastProgressMs = 0;

    /**
     * Called after each frame the renderer draws. For video clips, clip time is the current
     * decoder timestamp minus the first drawn one. The encoder surface is stamped in nanoseconds
     * from the timeline time: 5,000,000 µs plus 33,333 µs gives 5,033,333,000. It swaps only when
     * a new frame was decoded, and then decodes the next frame, so decoding, drawing and encoding
     * run as one loop.
     */
    @Override
    public synchronized void drainEncoders() {
        if (!hasEncoder() || stopped) {
            return;
        }

        if (timeSource < 1) {
            clipElapsedUs = currentPtsUs - lastVideoPtsUs;
        }
        inputSurfaceWrapper.setPresentationTime((totalElapsedUs + clipElapsedUs) * 1000);
        if (needsRefresh) {
            inputSurfaceWrapper.swapBuffers();
        }
        updateEffects((int)((totalElapsedUs + clipElapsedUs) / 1000));
        try {
            drainVideoEncoder(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // While audioMuted is set, another render is posted to the handler, up to 10 times in a
        // row, before the normal path runs again.
        if (audioMuted && running && postRetries < 10) {
            postRetries++;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    renderer.requestRender();
                }
            });
            return;
        }
        postRetries = 0;
        if (!running) {
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
        } else if (timeSource < 1) {
            drainDecoder();
        }
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void onTextureUpdated() {

        frameReady = false;

        if (renderer == null || running == false) {
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
            return;
        }

        boolean canDrawFrame = true;
        if (warmupCount < warmupTotal) {
            canDrawFrame = false;
        }

        if (canDrawFrame) {
            float percent = (int)((currentPtsUs - lastVideoPtsUs) / 1000) * 1.0f / trimLengthMs;
            if (percent < 0) {
                percent = 0;
            }
            if (percent > 1.0f) {
                percent = 1.0f;
            }
            if (timelineRenderer != null) {
                timelineRenderer.setProgress(percent, (int)((totalElapsedUs + clipElapsedUs) / 1000));
            }
            renderer.requestRender();
        }
    }

    /**
     * Appends the sticker filter (created once) when there are stickers and the gif filter when
     * there are gifs to the current filterGroup. It is called after each new group comes from the
     * timeline renderer.
     */
    public void setupFilters(boolean fromVideo) {
        if (imageList != null && imageList.size() > 0) {
            if (imageFilter == null) {
                imageFilter = new StickerFilter();
            }
            filterGroup.addFilter(imageFilter);
        }

        if (gifs != null && gifs.size() > 0) {
            setupGifFilter();
        }
    }

    private void setupGifFilter() {
        if (gifFilter == null) {
            gifFilter = new GifFilter(context);
            gifFilter.setGifs(gifs);
        }
        filterGroup.addFilter(gifFilter);
    }

    private boolean encoderReady = false;
    private String currentVideoPath = null;
    private String outputPath = null;

    /**
     * Wraps the encoder's input surface for EGL, then starts the encoder; MediaCodec allows
     * createInputSurface only after configure and before start. It returns false when there is no
     * encoder or a surface already exists. A failure here releases everything.
     */
    public boolean createInputSurface() {
        if (!hasEncoder() || inputSurfaceWrapper != null) {
            return false;
        }

        try {
            inputSurfaceWrapper = new CodecInputSurface(videoEncoder.createInputSurface());

            videoEncoder.start();

            presentationOffsetUs = System.nanoTime();
            // Frame times are set again for every frame in drainEncoders; this is the time of
            // anything drawn before the first of those calls.
            inputSurfaceWrapper.setPresentationTime(0);

            releaseEglSurface();
        }
        catch (Exception e) {
            e.printStackTrace();
            release();
        }
        return true;
    }

    /**
     * Makes the encoder surface's EGL context current on the calling thread before GL work; an
     * exception is only logged.
     */
    private void releaseEglSurface() {
        if (inputSurfaceWrapper != null) {
            try {
                inputSurfaceWrapper.makeCurrent();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Brings every time-based layer to the given timeline millisecond: particles, timeline time,
     * special effects, stickers and gifs. Each is skipped when its list is empty.
     */
    private void updateEffects(int millis) {
        if (timelineRenderer != null && particleTracks != null && particleTracks.size() > 0) {
            timelineRenderer.updateParticles(millis);
        }

        if (timelineRenderer != null) {
            timelineRenderer.updateTime(millis);
        }
        if (timelineRenderer != null && effectList != null && effectList.size() > 0) {
            //选择了特效
            timelineRenderer.updateSpecialEffects(millis);
            System.gc();
        }
        if (imageList != null && imageList.size() > 0) {
            //选择了表情
            updateImages(millis);
        }

        updateGifs(millis);
    }

    private void updateGifs(long millis) {
        if (gifs != null && gifFilter != null && gifs.size() > 0) {
            //选择了gif
            gifFilter.setTime(millis);
        }
    }

    /**
     * Rebuilds the list of stickers shown at the given time; both ends of a sticker's range are
     * included, so one set to 1000 to 3000 ms shows at 3000 but not at 3001. A bitmap comes from
     * inputOperator's cache or is decoded from the file named by stickerName and then cached.
     * Stickers out of range lose their bitmap reference, without being recycled.
     */
    private void updateImages(int time) {
        if (visibleImages == null) {
            visibleImages = new ArrayList<>();
        }

        visibleImages.clear();
        if (imageList == null || imageList.size() <= 0 || inputOperator == null) {
            return;
        }
        for(VideoImage imageObject : imageList) {
            if (imageObject == null || imageObject.stickerName == null || imageObject.stickerName.isEmpty()) {
                continue;
            }
            boolean cached = false;
            if (imageObject.startTime <= time && time <= imageObject.endTime) {
                visibleImages.add(imageObject);
                Bitmap bitmap = null;
                if (inputOperator != null) {
                    bitmap = inputOperator.getCachedBitmap(imageObject.stickerName);
                }
                if (bitmap == null || bitmap.isRecycled()) {
                    try (FileInputStream imageStream = new FileInputStream(imageObject.stickerName)) {
                        bitmap = BitmapFactory.decodeStream(imageStream);
                        cached = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    imageObject.bitmap = bitmap;
                    if (cached && inputOperator != null) {
                        inputOperator.cacheBitmap(imageObject.stickerName, bitmap);
                    }
                }
            } else {
                imageObject.bitmap = null;
            }
        }
        if (imageFilter != null) {
            imageFilter.setImages(visibleImages);
        }
    }

    /**
     * Seeks to the sync sample at or before the trim start. Frames between that sample and the
     * trim start are decoded but not counted by drainDecoder. With no extractor it reports
     * success.
     */
    private boolean seekVideo() {
        try {
            if (videoExtractor != null) {
                videoExtractor.seekTo(trimStartMs*1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Needs the renderer's SurfaceTexture and no existing decoder. The decoder renders into a
     * Surface over that texture, so decoded frames reach GL without copies. On failure,
     * encoderReady is cleared, which stops drainVideoEncoder.
     */
    private boolean configureDecoder() {
        if (surfaceTexture == null || videoDecoder != null) {
            return false;
        }

        try {
            videoDecoder = MediaCodec.createDecoderByType(videoDecoderFormat.getString(MediaFormat.KEY_MIME));
            if (decoderSurface != null) {
                decoderSurface.release();
            }
            decoderSurface = new Surface(surfaceTexture);
            videoDecoder.configure(videoDecoderFormat, decoderSurface, null, 0);

            videoDecoder.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            videoDecoder = null;
            encoderReady = false;
            return false;
        }

        return true;
    }

    private MediaExtractor videoExtractor = null;
    private MediaCodec videoDecoder = null;
    private Surface decoderSurface = null;
    private MediaCodec videoEncoder  = null;
    private MediaFormat videoDecoderFormat = null;
    private MediaFormat videoEncoderFormat = null;
    private MediaCodec audioEncoder = null;
    private MediaFormat audioFormat = null;
    private MediaMuxer muxer = null;
    /**
     * Set once the video track, and the audio track if any, are added and the muxer has started;
     * samples can only be written after that.
     */
    private boolean muxerStarted = false;

    final static String MIME_VIDEO_AVC = "video/avc";
    final static String MIME_AUDIO_AAC = "audio/mp4a-latm";

    /**
     * Muxer track indexes, -1 until addTrack returns. mixAudioWithPcm and handleAudioStop only run
     * with an audio track.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * Decodes until one frame at or after the trim start, and past the warm-up, has been drawn to
     * the SurfaceTexture, or until the clip's output ends. Each pass feeds at most one sample. At
     * the end of the clip EVENT_RENDER is sent to handle a transition; a codec exception skips to
     * the next clip.
     */
    private void drainDecoder() {
        if (outputEnded) {
            return;
        }
        if (videoExtractor == null
                || videoDecoderFormat == null
                || videoDecoder == null) {
            eventHandler.sendEmptyMessage(EVENT_CLIP);
            return;
        }

        MediaCodec.BufferInfo mediaBufferInfo = new MediaCodec.BufferInfo();

        boolean frameProduced = false;
        try {
            int emptyCount = 0;
            while (running && !outputEnded && !frameProduced) {

                if (running && !inputEnded) {
                    inputEnded = feedDecoder(videoExtractor, videoDecoder);
                }
                if (!running) {
                    eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    return;
                }
                // With output ended the loop condition fails, so this leaves the loop.
                if (outputEnded) {
                    continue;
                }
                int decoderOutputStatus = videoDecoder.dequeueOutputBuffer(mediaBufferInfo, 10000);
                if (decoderOutputStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    videoDecoder.getOutputBuffers();
                    continue;
                }
                if (decoderOutputStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }
                if (decoderOutputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Ten-millisecond waits are counted in a row; the 32nd empty wait, when the
                    // count is already 31, ends the clip's output.
                    if (emptyCount > 30) {
                        outputEnded = true;
                    }
                    emptyCount++;
                    continue;
                }
                emptyCount = 0;

                // Codec config output holds no picture.
                if ((mediaBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    videoDecoder.releaseOutputBuffer(decoderOutputStatus, false);
                    continue;
                }

                if ((mediaBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                    videoDecoder.releaseOutputBuffer(decoderOutputStatus, false);
                    continue;
                }
                if (mediaBufferInfo.size >= 0) {
                    currentPtsUs = mediaBufferInfo.presentationTimeUs;
                    // Frames before the trim start are released with rendering on but are not
                    // counted and do not change lastVideoPtsUs.
                    if (currentPtsUs >= trimStartMs * 1000L) {
                        if (lastVideoPtsUs == -1) {
                            lastVideoPtsUs = currentPtsUs;
                        }
                        // The first warmupTotal frames at or after the trim start only move
                        // lastVideoPtsUs. The next one resets it to its own timestamp, so clip
                        // time is zero on the first drawn frame.
                        if (warmupCount < warmupTotal) {
                            warmupCount++;
                            lastVideoPtsUs = currentPtsUs;
                        } else {
                            if (warmupCount == warmupTotal) {
                                warmupCount++;
                                lastVideoPtsUs = currentPtsUs;
                            }
                            // The frame is rendered and latched into the texture; needsRefresh
                            // makes drainEncoders swap it to the encoder. frameProduced ends the
                            // loop, so each call yields one frame.
                            needsRefresh = true;
                            frameReady = true;
                            videoDecoder.releaseOutputBuffer(decoderOutputStatus, true);
                            surfaceTexture.updateTexImage();
                            frameProduced = true;
                            continue;
                        }
                    }
                    videoDecoder.releaseOutputBuffer(decoderOutputStatus, true);
                } else {
                    videoDecoder.releaseOutputBuffer(decoderOutputStatus, false);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            eventHandler.sendEmptyMessage(EVENT_CLIP);
            return;
        }

        if (!frameProduced) {
            if (!running) {
                eventHandler.sendEmptyMessage(EVENT_FAILURE);
            }
            else if (outputEnded) {
                // The clip produced no more frames, so any transition is rendered next, and then
                // the following clip.
                eventHandler.sendEmptyMessage(EVENT_RENDER);
            }
        }
    }

    /**
     * 向解码器送入一帧数据；已送入结束标记时返回 true。
     * 连续超过 50 次取不到输入缓存时也按结束处理。
     */
    private boolean feedDecoder(MediaExtractor extractor, MediaCodec decoder) {

        // Feeds the next extractor sample to the decoder. It returns false after queuing a sample
        // or on a single empty wait. It returns true once end of stream has been queued, or,
        // without queuing anything, on the 51st empty wait in a row, since emptyInputCount lives
        // across calls.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        int inputBufferIndex;

        while (true) {
            if (!running) {
                return false;
            }
            inputBufferIndex = decoder.dequeueInputBuffer(10000);
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                emptyInputCount++;
                if (emptyInputCount <= 50) {
                    return false;
                }
                emptyInputCount = 0;
                return true;
            }
            emptyInputCount = 0;
            ByteBuffer byteBuffer = decoderInputBuffers[inputBufferIndex];
            int chunkSize = extractor.readSampleData(byteBuffer, 0);
            long presentationTimeUs = extractor.getSampleTime();

            if (decoder != videoDecoder) {
                continue;
            }
            // Samples before the trim end are queued. For example, with a trim end of 8000 ms a
            // sample at 7,990,000 µs goes in, and the first at 8,000,000 µs or later leaves the
            // loop and queues end of stream below instead.
            if (trimEndMs == -1 || presentationTimeUs < trimEndMs * 1000L) {
                if (chunkSize >= 0) {
                    decoder.queueInputBuffer(inputBufferIndex, 0, chunkSize, presentationTimeUs, extractor.getSampleFlags());
                }
                // the end goes in on its own buffer, on the call that finds no sample left
                boolean inputDone = !extractor.advance() && chunkSize < 0;
                if (inputDone) {
                    decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                return inputDone;
            }
            break;
        }
        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return true;
    }

    /**
     * Moves AAC output to the muxer. Only samples later than the last audio sample and no later
     * than the last video sample are written, so audio never outlasts the picture. The first
     * sample past the video end marks audio done. Without endOfStream the call stops at the first
     * empty wait or after at most eleven buffers; with it, only after more than 50 empty waits in
     * a row.
     */
    private void drainAudioEncoder(boolean endOfStream) {

        if (audioDone) {
            return;
        }
        if (audioFormat == null || audioEncoder == null) {
            return;
        }

        try {
            ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();

            int encoderOutputStatus;
            boolean frameProduced = false;
            int roundCount = 0;
            while (running && !audioDone) {
                encoderOutputStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 2000);
                if (encoderOutputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    audioEmptyCount++;
                    if (!endOfStream) {
                        break;
                    } else if (audioEmptyCount > 50) {
                        // At end of stream, more than 50 empty two-millisecond waits in a row end
                        // the audio.
                        audioDone = true;
                        break;
                    }
                } else if (encoderOutputStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioEmptyCount = 0;
                    audioEncoder.getOutputBuffers();
                    break;
                } else if (encoderOutputStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioEmptyCount = 0;
                    // A format change after the muxer has started is ignored.
                    if (muxerStarted) {
                        break;
                    }
                    // The audio track is added under muxerLock; drainVideoEncoder polls this
                    // method while it waits for audioTrackIndex to be set.
                    synchronized(muxerLock) {
                        audioFormat = audioEncoder.getOutputFormat();
                        audioTrackIndex = muxer.addTrack(audioFormat);

                        try {
                            if (audioFormat != null) {
                                synchronized (muxerLock) {
                                    muxerLock.notifyAll();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                } else {
                    audioEmptyCount = 0;
                    ByteBuffer outputBuffer = outputBuffers[encoderOutputStatus];
                    if (outputBuffer == null) {
                        break;
                    }

                    // Codec config data is given a size of zero so it is not written as a sample.
                    if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioBufferInfo.size = 0;
                    }

                    long presentationTimeUs = audioBufferInfo.presentationTimeUs;

                    // For example, with the last video sample at 10,000,000 µs, audio at 9,977,000
                    // and 10,000,000 µs is written and audio at 10,023,000 µs sets audioDone.
                    if (audioBufferInfo.size != 0 && presentationTimeUs <= lastEncodedPtsUs && presentationTimeUs > lastAudioPtsUs) {
                        if (!muxerStarted) {
                            break;
                        }
                        outputBuffer.position(audioBufferInfo.offset);
                        outputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);

                        lastAudioPtsUs = presentationTimeUs;
                        muxer.writeSampleData(audioTrackIndex, outputBuffer, audioBufferInfo);

                        // Audio progress is the share of the video length already covered by
                        // written audio.
                        reportProgress(2, lastAudioPtsUs / 1000.0f / (lastEncodedPtsUs / 1000.0f));
                        frameProduced = true;
                    }
                    else if (audioBufferInfo.size != 0 && presentationTimeUs > lastEncodedPtsUs) {
                        audioDone = true;
                    }

                    audioEncoder.releaseOutputBuffer(encoderOutputStatus, false);
                    if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }

                    if (audioDone) {
                        break;
                    }

                    if (!endOfStream) {
                        if (frameProduced) {
                            if (roundCount < 10) {
                                roundCount++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves encoded video to the muxer. With endOfStream it signals end of input first and drains
     * until the end flag or 31 empty waits in a row. On the first format change it adds the video
     * track, waits for an audio track, starts the muxer and sends EVENT_AUDIO_MIX_START. Otherwise
     * a call returns at its first empty wait once the muxer runs, or after two written samples.
     */
    private boolean drainVideoEncoder(boolean endOfStream) {
        if (!encoderReady) {
            return false;
        }

        MediaCodec encoder = videoEncoder;
        MediaFormat encoderFormat = videoEncoderFormat;
        if (encoder == null || encoderFormat == null) {
            return false;
        }

        if (endOfStream) {
            try {
                encoder.signalEndOfInputStream();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        boolean frameProduced = false;
        int roundCount = 0;
        int encoderOutputStatus;
        while (running) {
            try {
                // An IllegalStateException becomes -1, the value of INFO_TRY_AGAIN_LATER, so it
                // counts as an empty wait.
                encoderOutputStatus = encoder.dequeueOutputBuffer(encoderBufferInfo, 2000);
            }
            catch (IllegalStateException ee) {
                ee.printStackTrace();
                encoderOutputStatus = -1;
            }
            if (encoderOutputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Before the muxer starts, the call keeps waiting for the format; the 11th empty
                // wait in a row gives up when not at end of stream.
                if (!endOfStream && muxerStarted) {
                    break;
                }
                emptyOutputCount++;
                if ((!endOfStream && emptyOutputCount > 10) || (endOfStream && emptyOutputCount > 30)) {
                    break;
                }
            }
            else {
                emptyOutputCount = 0;
                if (encoderOutputStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                    continue;
                }
                else if (encoderOutputStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A second format change after the muxer has started makes the call return
                    // false.
                    if (muxerStarted) {
                        return false;
                    }

                    synchronized(muxerLock) {
                        videoEncoderFormat = encoder.getOutputFormat();
                        videoTrackIndex = muxer.addTrack(videoEncoderFormat);

                        if (audioFormat != null && audioEncoder != null) {
                            int count = 0;
                            try {
                                // Gives the audio encoder up to 20 drain calls, each waiting up to
                                // 2 ms, to report its format so that both tracks are added before
                                // start.
                                while(running && audioTrackIndex == -1 && count < 20) {
                                    try {
                                        drainAudioEncoder(false);
                                        count += 1;
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // With no audio track by then, the audio encoder is released and
                                // audioFormat cleared. The muxer then starts with video only, and
                                // EVENT_FINISH later takes the path without audio.
                                if (audioTrackIndex == -1) {
                                    audioFormat = null;
                                    try{
                                        audioEncoder.stop();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try{
                                        audioEncoder.release();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    audioEncoder = null;
                                }
                                muxer.start();
                                muxerStarted = true;
                                if (audioTrackIndex != -1) {
                                    eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_START);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            muxer.start();
                            muxerStarted = true;
                        }
                    }
                    if (!running) {
                        break;
                    }
                    continue;
                }

                ByteBuffer outputBuffer = outputBuffers[encoderOutputStatus];
                if (outputBuffer == null) {
                    return false;
                }
                // Codec config data is given a size of zero so it is not written as a sample.
                if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    encoderBufferInfo.size = 0;
                }

                if (encoderBufferInfo.size != 0) {
                    if (!muxerStarted) {
                        return false;
                    }
                    if (audioMuted) {
                        encoder.releaseOutputBuffer(encoderOutputStatus, false);
                        try {
                            encoder.flush();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        outputBuffer.position(encoderBufferInfo.offset);
                        outputBuffer.limit(encoderBufferInfo.offset + encoderBufferInfo.size);

                        // Only strictly increasing timestamps are written. The last one becomes
                        // the limit for audio samples and the success check in EVENT_RELEASE.
                        if (encoderBufferInfo.presentationTimeUs > lastEncodedPtsUs) {
                            lastEncodedPtsUs = encoderBufferInfo.presentationTimeUs;
                            muxer.writeSampleData(videoTrackIndex, outputBuffer, encoderBufferInfo);
                        }

                        // Video progress is timeline time over total duration; for example, 15,000
                        // of 60,000 ms gives 0.25.
                        int timePct = (int) ((totalElapsedUs + clipElapsedUs) / 1000);
                        float rate = 1.0f * timePct / inputOperator.getTotalDuration();
                        reportProgress(0, rate);
                        encoder.releaseOutputBuffer(encoderOutputStatus, false);
                        frameProduced = true;
                    }
                }
                else {
                    encoder.releaseOutputBuffer(encoderOutputStatus, false);
                }

                if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }

                // At end of stream the loop keeps going until the end flag or the empty-wait
                // limit.
                if (endOfStream) {
                    continue;
                }

                // Otherwise a buffer released without a write ends the call, and so does the
                // second written sample.
                if (!frameProduced) {
                    break;
                }
                if (roundCount < 1) {
                    roundCount++;
                }
                else {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Time into the current clip, and the summed length of the clips already finished. Their sum
     * is the timeline time for each frame, its effects and the encoder stamp.
     */
    private long clipElapsedUs = 0;
    private long totalElapsedUs = 0;

    /**
     * After a clip's own frames, renders its transition when one is set: the clip is not the last,
     * the transition has a length and it is not the "none" transition. Transition frames are drawn
     * in a loop that advances clip time by one frame period per step; the loop ends when the
     * transition is past its end or clip time passes the clip's duration. EVENT_CLIP then opens
     * the next clip.
     */
    private void renderTransition() {

        if (timelineRenderer == null) {
            return;
        }
        needsRefresh = false;
        outputEnded = false;
        InputRes clip = inputOperator.getInputRes(clipIndex);
        if (clip != null && clipIndex != inputOperator.getCount() - 1) {
            TransRes trans = clip.getTransRes();
            if (trans != null && clip.getTransDurationMs() > 0 && trans.getNameResId() != R.string.trans_none) {
                warmupCount = 0;
                if (!timelineRenderer.prepareTransition()) {
                    eventHandler.sendEmptyMessage(EVENT_CLIP);
                    return;
                }
                filterGroup = timelineRenderer.getFilterGroup();
                setupFilters(false);
                updateEffects((int)((totalElapsedUs + clipElapsedUs) / 1000));
                renderer.setFilter(filterGroup);
                releaseEglSurface();

                // Every render request now draws, and drainEncoders uses the clip time set by this
                // loop rather than decoder timestamps.
                warmupCount = warmupTotal + 1;
                timeSource = 1;
                needsRefresh = true;

                // The transition covers the last part of the clip. For example, a 5000 ms clip
                // with a 1000 ms transition starts it at 4000 ms, so clip time 4500 ms gives
                // progress 0.5.
                int duration = clip.getTransDurationMs();
                int start = clip.durationMs - duration;
                // Whole milliseconds per frame: 30 fps gives 33 ms, so 30 steps cover 990 ms.
                int msPerFrame = 1000 / convertParam.frameRate;
                float percent = 0;
                while (running && percent <= 1) {
                    long elapsedUs = clipElapsedUs;
                    percent = ((int)(elapsedUs / 1000) - start) * 1.0f / duration;
                    float progress = percent;
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (progress > 1.0f) {
                        progress = 1.0f;
                    }
                    timelineRenderer.setProgress(progress, (int)((totalElapsedUs + elapsedUs) / 1000));
                    emptyOutputCount = 0;
                    renderer.requestRender();
                    clipElapsedUs += msPerFrame * 1000;
                    if (clipElapsedUs / 1000 > clip.durationMs) {
                        break;
                    }
                }
                if (!running) {
                    eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    return;
                }
            }
        }

        eventHandler.sendEmptyMessage(EVENT_CLIP);
    }

    /**
     * Draws an image clip (types 1 to 4) for its duration minus its transition length. Renders are
     * first requested until the muxer has started, up to 10 times, then one per frame period of
     * synthetic clip time, after which EVENT_RENDER handles the transition. Other types go
     * straight to the next clip.
     */
    private void renderImageClip(InputRes clip) {

        if (timelineRenderer == null) {
            return;
        }
        if (clip != null) {
            int type = clip.type;
            if (type >= 1 && type <= 4) {
                warmupCount = -1;
                if (!timelineRenderer.prepareImage()) {
                    eventHandler.sendEmptyMessage(EVENT_FAILURE);
                    return;
                }
                filterGroup = timelineRenderer.getFilterGroup();
                setupFilters(false);
                updateEffects((int)((totalElapsedUs + clipElapsedUs) / 1000));
                timelineRenderer.setProgress(0, (int)((totalElapsedUs + clipElapsedUs) / 1000));
                renderer.setFilter(filterGroup);
                releaseEglSurface();
                emptyOutputCount = 0;
                // If the first clip is an image, the frame-time base is 0, as no decoder timestamp
                // exists.
                if (clipIndex == 0) {
                    lastVideoPtsUs = 0;
                }
                warmupCount = -1;
                needsRefresh = true;
                warmupCount = warmupTotal + 1;
                timeSource = 1;
                clipElapsedUs = 0;
                int renderCount = 0;
                // Repeats the first frame until the encoder has reported its format and the muxer
                // has started, or 10 requests have been made, so later frames can be written.
                while (!muxerStarted && renderCount < 10) {
                    renderCount++;
                    releaseEglSurface();
                    renderer.requestRender();
                }

                // For example, 3000 ms with a 500 ms transition at 30 fps draws frames at 0, 33,
                // ... 2475 ms and stops when clip time reaches 2508 ms, which is over 2500.
                int duration = clip.durationMs - clip.getTransDurationMs();
                int msPerFrame = 1000 / convertParam.frameRate;
                float percent = 0;
                while (running && percent <= 1) {
                    long elapsedUs = clipElapsedUs;
                    percent = (int)(elapsedUs / 1000) * 1.0f / duration;
                    float progress = percent;
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (progress > 1.0f) {
                        progress = 1.0f;
                    }
                    timelineRenderer.setProgress(progress, (int)((totalElapsedUs + elapsedUs) / 1000));
                    emptyOutputCount = 0;
                    renderer.requestRender();
                    clipElapsedUs += msPerFrame * 1000;
                    if (clipElapsedUs / 1000 > duration) {
                        break;
                    }
                }

                if (running) {
                    eventHandler.sendEmptyMessage(EVENT_RENDER);
                }
                else {
                    eventHandler.sendEmptyMessage(EVENT_FAILURE);
                }
                return;
            }
        }
        eventHandler.sendEmptyMessage(EVENT_CLIP);
    }

    /**
     * Estimates a bit rate as width times height times frame rate times 0.07 times 5.8, then
     * raises it to a multiple of 64 if it isn't one. For example, 640x360 at 30 fps gives about
     * 2.8 million bits per second.
     */
    private int computeBitrate(int width, int height) {
        float factor = 5.8f;
        int sdkVersion = Build.VERSION.SDK_INT;
        int bitRate = (int)(width * height * convertParam.frameRate * 1.0f * 0.07f * factor);
        int rem = bitRate % 64;
        if (rem != 0) {
            bitRate += 64 - rem;
        }
        return bitRate;
    }

    /**
     * Encodes the mixed wav when mixing finished; in any other state the audio track is closed
     * with silence.
     */
    private void handleAudioMix() {
        if (audioMixState == STATE_MIX_FINISH) {
            mixAudioWithPcm();
        }
        else {
            handleAudioStop();
        }
    }

    /**
     * Starts the background mix, at most once per export because of threadStarted. Audio write
     * state is reset first so samples from the mix start after timestamp -1. Without an audio
     * encoder it reports mix failure instead.
     */
    private void startAudioCompose() {
        if (!running) {
            return;
        }
        if (audioFormat == null || audioEncoder == null) {
            eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_FAILURE);
            return;
        }
        audioDone = false;
        lastAudioPtsUs = -1;
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    threadFlag = false;
                    audioMixState = STATE_MIXING;
                    composeAudio();
                }
            }).start();
        }
    }

    // 在后台线程中把背景音乐和视频原声混合成一个 wav 文件
    private void composeAudio() {
        // Mixing needs clips, an output path and a positive timeline length. The temp folder is
        // the one in the parameters, else a "Temp" folder beside the output file, else ".tmp" in
        // the app's external cache.
        if (clips != null && clips.size() > 0
                && inputOperator != null && outputPath != null && inputOperator.getTotalDuration() > 0) {
            String tmpDir = convertParam.tempDir;
            if (tmpDir == null) {
                int end = outputPath.lastIndexOf(File.separator);
                if (end > 0) {
                    tmpDir = outputPath.substring(0, end) + File.separator + "Temp";
                }
                else {
                    tmpDir = AppContextHolder.context.getExternalCacheDir().getAbsolutePath() + "/.tmp";
                }
            }
            try {
                File f = new File(tmpDir);
                if (!f.exists()) {
                    f.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<AudioComposeItem> list = new ArrayList<>();
            AudioComposeItem composeItem = null;
            // The music is placed from timeline time 0 with its cut range, volume and repeat flag.
            if (bgMusicPath != null) {
                composeItem = new AudioComposeItem();
                composeItem.fileName = bgMusicPath;
                composeItem.composeStartMs = 0;
                composeItem.audioVolume = 1.0f * bgMusicVolume;
                composeItem.mCutStartMs = bgMusicCutStartMs;
                composeItem.mCutEndMs = bgMusicCutEndMs;
                composeItem.isRepeat = bgMusicRepeat;
                list.add(composeItem);
            }

            for(InputRes clip : clips) {
                if (clip == null) {
                    continue;
                }
                // Each video clip adds its own audio at its timeline start minus 10 ms, never
                // below 0, with its trim range and volume; a clip starting at 5000 ms is placed at
                // 4990.
                if (clip.type == 0) {
                    composeItem = new AudioComposeItem();
                    composeItem.fileName = clip.path;
                    int startMs = inputOperator.getStartTime(clip) - 10;
                    if (startMs < 0) {
                        startMs = 0;
                    }
                    composeItem.composeStartMs = startMs;
                    composeItem.audioVolume = clip.volume * 1.0f;
                    composeItem.mCutStartMs = (int)clip.startMs;
                    composeItem.mCutEndMs = (int)clip.endMs;
                    composeItem.isRepeat = false;
                    list.add(composeItem);
                }
            }
            // Nothing to mix counts as a mix failure.
            if (list.size() == 0) {
                eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_FAILURE);
                return;
            }
            // The wav goes to a unique file in the temp folder; release deletes it.
            audioMixPath = tmpDir + File.separator + FileNameUtils.uniqueName("AudioDealTmp") + ".wav";

            // The mix is 44.1 kHz stereo PCM, sample format 2, as long as the whole timeline.
            AudioConvertParam param = new AudioConvertParam();
            param.outputFileName = audioMixPath;
            param.outputSampleRate = 44100;
            param.outputChannels = 2;
            param.outputSampleFmt = 2;
            param.audioList = list;
            param.durationMs = inputOperator.getTotalDuration();

            audioMixer = new AudioMixTask(context, param, tmpDir);
            // The mixer's callbacks only post to eventHandler, so mix results are handled on the
            // handler thread. Progress is passed on at most every 500 ms.
            audioMixer.setCallback(new AudioMixTask.Callback() {
                @Override
                public void onFailure() {
                    audioMixer = null;
                    eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_FAILURE);
                }

                @Override
                public void onProgress(float progress) {
                    long ms = System.currentTimeMillis();
                    if (ms - lastProgressUpdateMs > 500) {
                        lastProgressUpdateMs = ms;
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                reportProgress(1, progress);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(String filename) {
                    // The success callback's file name replaces the planned path.
                    audioMixPath = filename;
                    audioMixer = null;
                    eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_FINISH);
                }
            });
            audioMixer.start();
            return;
        }
        eventHandler.sendEmptyMessage(EVENT_AUDIO_MIX_FAILURE);
    }

    private long lastProgressUpdateMs = -1;

    // 把混合后的 wav 数据送入音频编码器
    private void mixAudioWithPcm() {

        int event = EVENT_FAILURE;
        if (running) {
            if (!TextUtils.isEmpty(audioMixPath)
                    && audioFormat != null
                    && audioEncoder != null
                    && audioTrackIndex != -1) {
                boolean ok = false;
                FileInputStream fis = null;
                try {
                    audioDone = false;
                    fis = new FileInputStream(audioMixPath);
                    ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    byte[] pcmBytes = new byte[4096];
                    // 跳过数据头部长度
                    int readCount = fis.read(new byte[44]);
                    boolean inputEndOfStream = readCount == -1;
                    long audioPresentationTimeUs = 0;
                    boolean inputDone = false;
                    int emptyCount = 0;
                    int totalReadCount = 0;
                    boolean reachedVideoEnd = false;
                    while (!inputDone) {
                        int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
                        // With no free input buffer, output is drained every third try to free
                        // buffers, and more than 50 tries in a row end the input.
                        if (inputBufferIndex < 0) {
                            emptyCount += 1;
                            if (emptyCount > 50) {
                                inputDone = true;
                            }
                            if (emptyCount % 3 == 0) {
                                drainAudioEncoder(false);
                            }
                            continue;
                        }

                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        int bufferSize = inputBuffer.remaining();
                        // The read array follows the size of each input buffer.
                        if (bufferSize != pcmBytes.length) {
                            //缓存需要大小变化
                            pcmBytes = new byte[bufferSize];
                        }

                        if (!inputEndOfStream && !reachedVideoEnd) {
                            readCount = fis.read(pcmBytes);
                            if (readCount == -1) {
                                inputEndOfStream = true;
                            }
                        }

                        if (inputEndOfStream || reachedVideoEnd) {
                            audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                            reachedVideoEnd = true;
                        } else {
                            inputBuffer.put(pcmBytes, 0, readCount);
                            totalReadCount += readCount;
                            // Each chunk's timestamp is the time of its first byte. After it, the
                            // running total is turned into time at 4 bytes per stereo 16-bit
                            // frame: 176,400 bytes give 1,000,000 µs.
                            audioEncoder.queueInputBuffer(inputBufferIndex, 0, readCount, audioPresentationTimeUs, 0);
                            // 16 位双声道 44100Hz
                            audioPresentationTimeUs = (long) (totalReadCount / 2.0 / 2.0 * 1000000.0 / 44100);
                            // Once audio passes the video end, the next free buffer carries end of
                            // stream.
                            if (audioPresentationTimeUs > lastEncodedPtsUs) {
                                reachedVideoEnd = true;
                            }
                        }
                        drainAudioEncoder(false);
                        emptyCount = 0;
                    }
                    // Final drain until the end flag arrives, audio passes the video end, or the
                    // empty-wait limit is reached.
                    drainAudioEncoder(true);
                    ok = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                event = ok ? EVENT_PAUSE : EVENT_FAILURE;
            }
            else {
                event = EVENT_PAUSE;
            }
        }
        eventHandler.sendEmptyMessage(event);
    }

    // 音频混合失败时，送入静音数据结束音频编码
    private void handleAudioStop() {

        // Uses three input buffers: two of 8192 zero bytes, each 2048 stereo 16-bit frames (about
        // 46 ms), stamped 100,000 and 200,000 µs, then end of stream. It gives up after 50 empty
        // polls, drains to the end and sends EVENT_PAUSE.
        if (!running) {
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
            return;
        }
        if (audioFormat == null || audioEncoder == null || audioTrackIndex == -1) {
            return;
        }

        sentInputCount = 0;
        audioDone = false;
        try {
            while(running && sentInputCount < 3) {
                int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
                // dequeueInputBuffer returns -1, INFO_TRY_AGAIN_LATER, when no buffer became free
                // within 10 ms.
                if (inputBufferIndex != -1) {
                    sentInputCount++;
                    if (sentInputCount == 3) {
                        audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        continue;
                    }
                    idleCount = 0;
                    //send silent
                    byte[] silentBytes = new byte[8192];
                    for (int i = 0, count = 8192; i < count; ++i) {
                        silentBytes[i] = 0;
                    }
                    ByteBuffer inputBuffer = audioEncoder.getInputBuffers()[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(silentBytes).position(0);
                    inputBuffer.limit(8192);
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, 8192, sentInputCount*100000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) { }
                    drainAudioEncoder(false);
                } else {
                    idleCount++;
                    // Every fifth empty poll drains output so the encoder can free input buffers.
                    if (idleCount % 5 == 0) {
                        drainAudioEncoder(false);
                    }
                    if (idleCount >= 50) {
                        break;
                    }
                }
            }
            if (running) {
                drainAudioEncoder(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "HandlerStop handlerAudioMixStop!");
            eventHandler.sendEmptyMessage(EVENT_FAILURE);
            return;
        }
        if (running) {
            Log.e(TAG, "HandlerAudioFinish handlerAudioMixStop!");
            eventHandler.sendEmptyMessage(EVENT_PAUSE);
        }
    }

    /**
     * Per-clip cleanup; the encoders, muxer and renderer stay for the next clip.
     */
    private void releaseExtractorAndDecoder() {
        videoDecoderFormat = null;

        if (videoDecoder != null) {
            try {
                videoDecoder.stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                videoDecoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoDecoder = null;
        }

        if (videoExtractor != null) {
            try {
                videoExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoExtractor = null;
        }
    }

    /**
     * Frees everything an export holds: recycles sticker bitmaps, destroys the gif filter, filter
     * group and timeline renderer, deletes the mixed wav, then closes codecs and the muxer. It is
     * called both after failure and on normal completion.
     */
    public void release() {

        if (imageList != null) {
            for(VideoImage res : imageList) {
                if (res.bitmap != null) {
                    if (!res.bitmap.isRecycled()) {
                        res.bitmap.recycle();
                    }
                    res.bitmap = null;
                }
            }
        }
        if (gifFilter != null) {
            gifFilter.destroy();
        }
        if (filterGroup != null) {
            filterGroup.destroy();
        }
        if (timelineRenderer != null) {
            timelineRenderer.destroy();
            timelineRenderer = null;
        }
        if (audioMixPath != null) {
            new File(audioMixPath).delete();
            audioMixPath = null;
        }

        releaseAll();
    }

    /**
     * Clearing running stops every loop that checks it, and the next handled message becomes
     * EVENT_FAILURE, which deletes the output. A running mix task is cancelled too.
     */
    public void cancelAudioCompose() {
        running = false;
        if (audioMixer != null) {
            audioMixer.cancel();
            audioMixer = null;
        }
    }

    /**
     * Keeps the mix thread to a single start per export; startExport clears it.
     */
    boolean threadStarted = false;

    /**
     * Set when drainDecoder latches a frame into the texture; cleared in onTextureUpdated and when
     * a clip starts.
     */
    boolean frameReady = false;

    /**
     * Tells drainEncoders to swap the encoder surface; set when new content was drawn and cleared
     * between clips.
     */
    boolean needsRefresh = false;

    private SurfaceTexture surfaceTexture = null;

    /**
     * Reused BufferInfo objects that the drain loops pass to dequeueOutputBuffer.
     */
    private MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Counters for handleAudioStop: buffers sent and empty polls.
     */
    int sentInputCount = 0;
    int idleCount = 0;
    /**
     * Written by the mix thread (STATE_MIXING) and by the handler (finish or failure), and read
     * under audioLock in EVENT_FINISH.
     */
    volatile int audioMixState = STATE_UNKNOWN;
    String audioMixPath = null;
    boolean threadFlag = false;
    /**
     * Pairs EVENT_FINISH with the mix result messages so exactly the later of them starts audio
     * encoding.
     */
    Object audioLock = new Object();
    /**
     * The running mix task; its callbacks and cancelAudioCompose clear it.
     */
    AudioMixTask audioMixer = null;

    /**
     * onPause reports a finished export, onFailure a failed one whose output file has been
     * deleted, and onProgress a value from 0 to 1.
     */
    public interface ExportListener {
        void onStart();
        void onPause();
        void onProgress(float progress);
        void onFailure();
    }
}
