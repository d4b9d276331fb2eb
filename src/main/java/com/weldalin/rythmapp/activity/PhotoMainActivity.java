/*
 * Hosts the slideshow editor for picked photos and videos: it reads the media items from the
 * launching intent, turns each one into an InputRes for an InputOperator, binds that operator to a
 * VideoImageShowView for preview, and adds a VideoMainOpBar2 tool bar. Saving runs as a chain: the
 * save button asks the view for a frame capture, onCaptured or onCaptureFailed calls startConvert
 * to build a VideoConvertParam, and startConvert posts a delayed message to MainHandler, which
 * exports stickers if needed and calls startExport. startExport adds GIF stickers, special
 * effects, magic-finger tracks and filters to the shared convertParam, releases the preview and
 * starts VideoShareActivity for a result. On return, onActivityResult clears the exporting flag
 * and onResume rebinds the operator to the view.
 */
package com.weldalin.rythmapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import video.editor.core.operator.InputOperator;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.cynefen.slideshow.save.VideoGif;
import com.cynefen.slideshow.sticker.GifSticker;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.application.RhythmApplication;
import com.weldalin.rythmapp.util.ExitDialog;
import com.weldalin.rythmapp.util.ImageFileUtils;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget2.StickerOpBar3;
import com.weldalin.rythmapp.widget2.opbar.VideoMainOpBar2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.aurona.slideshow.save.VideoConvertParam;
import org.photoart.lib.video.service.BMVideoMediaItem;
import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.service.DMImageMediaItem;
import org.nordavia.lib.sticker.core.StickerBaseRes;
import org.nordavia.lib.sticker.export.ExportedSticker;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.ICapture;
import org.cynefen.slideshow.activity.SlideshowConfig;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;
import org.cynefen.slideshow.trans.TransitionRegistry;

@Route(path = "/app/photo_main_activity")
public class PhotoMainActivity extends BaseActivity implements ICapture {
    private VideoMainOpBar2 opBar;
    /**
     * Built by buildInputResList from mediaItems; onDestroy releases it and sets it back to null.
     */
    private InputOperator slideshow = null;
    private VideoImageShowView showView;
    private ImageView coverImage;

    private RelativeLayout rootContainer;
    private FrameLayout fullToolLayout;

    /**
     * Screen size in pixels, read in initView; MainHandler falls back to it when the sticker
     * container has no size yet.
     */
    private int screenWidth, screenHeight;
    /**
     * Receives the EXPORT_STICKER and EXPORT_VIDEO messages that startConvert posts 50 ms ahead.
     */
    private Handler handler = new MainHandler(this);

    /**
     * 原媒体项
     */
    private List<DMImageMediaItem> mediaItems;

    /**
     * Stickers written to disk by the EXPORT_STICKER step and then handed to startExport;
     * GET_STICKER passes the same list again.
     */
    List<ExportedSticker> exportStickers;

    /**
     * 导出参数
     */
    private VideoConvertParam convertParam;

    /**
     * Set on entry to startExport and cleared only when request 0x102 returns in onActivityResult,
     * so repeated save taps do not start a second share screen.
     */
    private boolean exporting = false;

    /**
     * Set when startExport releases the view; onResume then hides the cover and rebinds the
     * operator.
     */
    boolean needRestoreShow; // 是否返回时需要重新 Bind

    /**
     * When true and convertParam already exists, startConvert reuses the old param and skips the
     * sticker export; adding a sticker resets it to false so the new sticker gets exported.
     */
    private boolean keepParam = false;

    @Override
    protected String getInterstitialAdId() {
        return "photo_main";
    }

    @Override
    protected String getBackAdId() {
        return "photo_main";
    }

    @Override
    protected void initState(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {

        screenHeight = DensityUtil.getScreenHeight(this);
        screenWidth = DensityUtil.getScreenWidth(this);

        // A missing image_data extra finishes the activity, but setup goes on; buildInputResList
        // then sees a null list, shows the tip and finishes again.
        Intent intent = getIntent();
        if (intent != null) {
            mediaItems = intent.getParcelableArrayListExtra("image_data");
            if (mediaItems == null) {
                finishWithoutAd();
            }
        }

        // Order matters: the operator must exist before bindInputOperator hands it to the view,
        // and initOpBar runs last because it reads showView.
        buildInputResList();

        bindInputOperator();

        // Posted so the view has been laid out and getWidth returns its real size; the container
        // is sized from that width, then playback starts if it is not already running.
        showView.post(new Runnable() {
            @Override
            public void run() {
                showView.setContainerWidthAndHeight(showView.getWidth());
                if (showView != null) {
                    if (!showView.isPlaying()) {
                        showView.play();
                    }
                }
            }
        });

        initOpBar();
    }

    @Override
    protected void initListener() {
        // initView uses showView and rootContainer, so these lookups must already have run by
        // then.
        showView = (VideoImageShowView) findViewById(R.id.videoshowview);
        rootContainer = (RelativeLayout) findViewById(R.id.photo_container);
        showView.setOnClickListener(toggleClickListener);
        // Saving starts with a frame capture; the result arrives in onCaptured or onCaptureFailed,
        // both of which call startConvert, and a thrown exception goes straight to startConvert
        // with no cover image.
        findViewById(R.id.toolbar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (showView != null) {
                        showView.setiCapture(PhotoMainActivity.this);
                        showView.capture();
                        showView.capture();
                        showView.capture();
                    }
                } catch (Exception e) {
                    startConvert();
                }
            }
        });

        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button first closes the topmost overlay; only when none is open
                // does it ask through ExitDialog whether to leave.
                if (!removeTopOverlay()) {
                    new ExitDialog(new ExitDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }, PhotoMainActivity.this).show();
                }
            }
        });
        fullToolLayout = (FrameLayout) findViewById(R.id.ad_container);

        coverImage = (ImageView) findViewById(R.id.cover_image);
    }

    /**
     * Fills the per-export parts of convertParam and opens the share screen. convertParam must
     * already have been built by startConvert, since this writes into it and reads totalDuration.
     * A null list clears gifList; otherwise each exported sticker whose StickerData holds a
     * GifSticker becomes a VideoGif, and other sticker kinds add nothing here.
     */
    private void startExport(List<ExportedSticker> list) {
        if (exporting) return;

        exporting = true;
        if (list != null && showView != null && showView.getStickerManager() != null) {
            convertParam.gifList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                ExportedSticker item = list.get(i);
                if (item == null) continue;
                StickerData data = showView.getStickerManager().findById(item.id);
                if (data.res instanceof GifSticker) {
                    VideoGif videoGif = new VideoGif();
                    videoGif.path = ((GifSticker) data.res).getGifPath();
                    videoGif.gifInfo = ((GifSticker) data.res).getGifInfo();
                    // Times scale the sticker's ratios by the export length, e.g. startRatio 0.25
                    // and endRatio 0.5 of 8000 give 2000 to 4000; an end ratio of exactly 1 is
                    // pinned to totalDuration itself.
                    videoGif.startTime = data.startRatio * convertParam.totalDuration;
                    videoGif.endTime = data.endRatio * convertParam.totalDuration;
                    if (data.endRatio == 1.0f) {
                        videoGif.endTime = convertParam.totalDuration;
                    }
                    int width = data.res.getWidth();
                    int height = data.res.getHeight();
                    // The four sticker corners in its own pixel space as x,y pairs: bottom-left,
                    // bottom-right, top-left, top-right; the sticker matrix then maps them into
                    // view pixels.
                    float[] temp = new float[8];
                    temp[0] = 0;
                    temp[1] = height;
                    temp[2] = width;
                    temp[3] = height;
                    temp[4] = 0;
                    temp[5] = 0;
                    temp[6] = width;
                    temp[7] = 0;

                    data.res.matrix.mapPoints(temp);
                    // map view coordinates to normalized GL coordinates (-1..1, y flipped)
                    for (int j = 0; j < 8; j++) {
                        // Each pass handles one x,y pair, because j is also bumped inside the
                        // loop. With a 720 by 720 surface, a mapped point (180, 180) becomes x =
                        // 180/720*2-1 = -0.5 and y = -(0.25*2-1) = 0.5.
                        temp[j] = temp[j] / (float) showView.getSfcView_faces().getWidth();
                        temp[j] = (temp[j] * 2 - 1);
                        j++;
                        temp[j] = temp[j] / (float) showView.getSfcView_faces().getHeight();
                        temp[j] = -(temp[j] * 2 - 1);
                    }
                    videoGif.vertices = temp;
                    convertParam.gifList.add(videoGif);
                }
            }
        } else {
            convertParam.gifList = null;
        }

        // Effects are copied with their filter set to null, so the export param carries the effect
        // settings but no filter object from the preview.
        final SpecialEffectShowManager effectShowManager = showView.getSpecialEffectShowManager();
        if (effectShowManager != null && effectShowManager.getCount() > 0) {
            int count = effectShowManager.getCount();
            ArrayList<SpecialEffectRes> effectResList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                SpecialEffectRes effect = effectShowManager.getEffect(i);
                SpecialEffectRes effectRes = effect.copyRes();
                effectRes.setFilter(null);
                effectResList.add(effectRes);
            }
            convertParam.effectList = effectResList;
        } else {
            convertParam.effectList = null;
        }

        // Cleared first so an export with no tracks carries none over from an earlier run; tracks
        // whose copy is null are dropped.
        convertParam.particleTracks = null;

        MagicFingerManager fingerManager = MagicFingerManager.getInstance();
        if (fingerManager != null) {
            ArrayList<ParticleTrack> particleTracks = fingerManager.getTracks();
            if (particleTracks != null && particleTracks.size() > 0) {
                ArrayList<ParticleTrack> useData = new ArrayList<>(particleTracks.size());
                for (ParticleTrack track : particleTracks) {
                    ParticleTrack newTrack = track.copy();
                    if (newTrack != null) {
                        useData.add(newTrack);
                    }
                }
                convertParam.particleTracks = useData;
            }
        }

        // Filters are written only when the tool bar returns them; otherwise whatever convertParam
        // already holds stays.
        if (opBar != null && opBar.getFunctionFilterHelpers() != null) {
            convertParam.filterHelpers = opBar.getFunctionFilterHelpers();
        }

        // convertParam travels to VideoShareActivity under the key param, with isSaved false.
        final Intent intent = new Intent(PhotoMainActivity.this, VideoShareActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param", convertParam);
        intent.putExtras(bundle);
        intent.putExtra("isSaved", false);
        RhythmApplication.enabled = false;
        // The preview is released before the share screen starts, and needRestoreShow tells
        // onResume to rebind the operator when the user comes back.
        if (showView != null) {
            needRestoreShow = true;
            showView.release();
            System.gc();
        }

        // Request 0x102 is matched in onActivityResult, which clears exporting.
        startActivityForResult(intent, 0x102);
    }

    /**
     * The first tap on the preview only installs a second listener; from then on each tap pauses
     * the view when it is playing and plays it otherwise.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showView.isPlaying()) {
                        showView.pause();
                    } else {
                        showView.play();
                    }
                }
            });

        }
    };

    @Override
    public void onCaptured(final Bitmap bitmap) {
        // A null or recycled bitmap returns here without calling startConvert.
        if (bitmap == null || bitmap.isRecycled()) return;
        // Runs on the main thread so the cover view and startConvert touch views from there; the
        // captured frame covers the preview during export, and onResume hides it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (coverImage != null) {
                    coverImage.setImageBitmap(bitmap);
                    coverImage.setVisibility(View.VISIBLE);
                }
                startConvert();
            }
        });
    }

    @Override
    public void onCaptureFailed() {
        // With no frame, saving still goes on, only without a cover image.
        startConvert();
    }

    private void bindInputOperator() {
        if (showView != null) {
            showView.setInputOperator(slideshow);
        }
    }

    /**
     * Reads the result of the GIF library screen: filePath is required and fileType tells the view
     * what kind of sticker to build. The sticker is added as type 3, the type the add listener
     * counts, starting at ratio 0.
     */
    private void addStickerFromIntent(Intent data) {
        int fileType = data.getIntExtra("fileType", 0);
        String filePath = data.getStringExtra("filePath");
        if (filePath == null) return;

        StickerBaseRes resourceData = showView.createSticker(fileType, filePath);
        StickerManager stickerManager = showView.getStickerManager();
        if (stickerManager != null && resourceData != null) {
            // A new sticker makes any kept export param out of date, so the next save rebuilds it
            // and exports stickers.
            keepParam = false;
            StickerData stickerData = new StickerData();
            stickerData.id = resourceData.id;
            stickerData.res = resourceData;
            stickerData.type = 3;
            stickerData.startRatio = 0;
            stickerManager.add(stickerData);
        }
    }

    /**
     * Closes the newest overlay and reports whether one was closed. Views in fullToolLayout go
     * first, then any view stacked on rootContainer above its first child. A NormalOpBar is closed
     * through its own dismiss instead of being removed directly. With nothing to close it returns
     * false, which lets both back paths show the exit dialog.
     */
    private boolean removeTopOverlay() {
        if (fullToolLayout != null && fullToolLayout.getChildCount() > 0) {
            View view = fullToolLayout.getChildAt(fullToolLayout.getChildCount() - 1);
            if (view instanceof NormalOpBar) {
                ((NormalOpBar) view).dismiss();
            } else {
                fullToolLayout.removeViewAt(fullToolLayout.getChildCount() - 1);
            }
            return true;
        } else if (rootContainer != null && rootContainer.getChildCount() > 1) {
            View view = rootContainer.getChildAt(rootContainer.getChildCount() - 1);
            if (view instanceof NormalOpBar) {
                ((NormalOpBar) view).dismiss();
            } else {
                rootContainer.removeViewAt(rootContainer.getChildCount() - 1);
            }
            return true;
        }
        return false;
    }

    private void initOpBar() {
        // The tool bar gets the preview view and the full-screen container it opens its tools in.
        opBar = new VideoMainOpBar2(this);
        opBar.setVideoInfo(showView);
        opBar.setFullTool(fullToolLayout);
        // Before the GIF library opens, the paths of GIF stickers already placed (type 3) are
        // gathered in a set, so each path appears once in the used array; the pick returns under
        // request 0x201.
        opBar.setAddClickListener(new StickerOpBar3.StickAddListener() {
            @Override
            public void onAddClicked() {
                Postcard postcard = ARouter.getInstance().build("/lib/gif_library_activity");
                if (showView != null) {
                    StickerManager stickerManager = showView.getStickerManager();
                    if (stickerManager != null) {
                        int size = stickerManager.getCount(3);
                        Set<String> mark = new HashSet<>();
                        for (int i = 0; i < size; i++) {
                            StickerData item = stickerManager.getSticker(i, 3);
                            if (item.res instanceof GifSticker) {
                                mark.add(((GifSticker) item.res).getGifPath());
                            }
                        }
                        String[] markArray = mark.toArray(new String[mark.size()]);
                        postcard.withCharSequenceArray("used", markArray);
                    }
                }
                postcard.navigation(PhotoMainActivity.this, 0x201);
            }
        });

        // Full width and wrapped height; the bar is added only when the container was found.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (rootContainer != null) {
            rootContainer.addView(opBar, params);
        }

        // A second after setup, the extra_function extra can open the filter, magic or music tool
        // directly; any other value leaves the bar as it is.
        opBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                String function = intent.getStringExtra("extra_function");
                if (TextUtils.equals(function, "function_filter")) {
                    opBar.setDefaultFunction(ToolAdapter.ToolType.FILTER);
                } else if (TextUtils.equals(function, "function_magic")) {
                    opBar.setDefaultFunction(ToolAdapter.ToolType.MAGIC);
                } else if (TextUtils.equals(function, "function_music")) {
                    opBar.setDefaultFunction(ToolAdapter.ToolType.MUSIC);
                }
            }
        }, 1000);
    }

    /**
     * Turns mediaItems into the InputOperator. Video items become type 0 entries spanning their
     * full duration, fitted over a black, blurred background with audio on. Every other item is
     * treated as an image, type 1, shown for 3000 ms with scale 1 and zero offset at both ends, so
     * it neither zooms nor pans. Null items are skipped. An empty or missing list, or an operator
     * with no valid entry, shows the tip and finishes.
     */
    private void buildInputResList() {
        if (mediaItems == null || mediaItems.size() <= 0) {
            ToastCompat.showText(this, R.string.video_face_tip7, Toast.LENGTH_LONG);
            finishWithoutAd();
            return;
        }

        TransitionRegistry.getInstance(getApplicationContext());

        new Random(System.currentTimeMillis());

        List<InputRes> mInputResList = new ArrayList<>();

        for (DMMediaItemRes mediaItem : mediaItems) {
            if (mediaItem == null) continue;

            InputRes d = null;
            if (mediaItem instanceof BMVideoMediaItem) {

                d = new InputRes();
                d.path = mediaItem.getPath();
                d.type = 0;

                d.startMs = 0;
                d.endMs = ((BMVideoMediaItem) mediaItem).getDuration();
                d.videoWidth = ((BMVideoMediaItem) mediaItem).getVideoWidth();
                d.videoHeight = ((BMVideoMediaItem) mediaItem).getVideoHeight();
                d.rotation = ((BMVideoMediaItem) mediaItem).getRotation();

                d.durationMs = ((BMVideoMediaItem) mediaItem).getDuration();
                d.bitrate = ((BMVideoMediaItem) mediaItem).getBitrate();
                d.setFilterRes(null);
                d.setAudioEnabled(true);
                d.fitType = 1;
                d.blurBackground = true;
                d.backgroundColor = Color.BLACK;
                d.blurRadius = 16;
                d.videoItem = (BMVideoMediaItem) mediaItem;
            } else {
                d = new InputRes();
                d.type = 1;

                d.setImageItem((DMImageMediaItem) mediaItem);
                d.baseDuration = 3000;

                d.setStartScale(1.0f);
                d.setStartOffset(new PointF(0, 0));

                d.setEndScale(1.0f);
                d.setEndOffset(new PointF(0, 0));

                d.setFilterRes(null);
            }

            if (d != null) {
                mInputResList.add(d);
            }
        }

        slideshow = new InputOperator(mInputResList);

        // Thumbnails are a quarter of the screen width less 40 px, e.g. (1080 - 40) / 4 = 260.
        int w = (DensityUtil.getScreenWidth(this) - 40) / 4;
        slideshow.setThumbnailSize(w);

        int resolution = 720;
        // Output is a 720 by 720 square.
        slideshow.setOutputSize(resolution, resolution);

        if (slideshow.getValidCount() <= 0) {
            ToastCompat.showText(PhotoMainActivity.this,
                    R.string.video_face_tip7, Toast.LENGTH_LONG);
            finishWithoutAd();
        }
    }

    /**
     * Builds the export param and schedules the export. It needs a non-empty operator and a
     * preview of at least 1000 ms; otherwise it only shows a tip. Playback is paused first. While
     * keepParam is false, or no param exists yet, a new param comes from the view's output
     * settings with mode 4, no separate audio, 25 fps, no rotation and speed 1, written to a new
     * media file.
     */
    private void startConvert() {
        if (slideshow != null) {
            if (slideshow.getCount() > 0) {

                if (showView != null) {
                    showView.pause();
                }
                if (showView != null && showView.getTotalTimeMs() >= 1000) {
                    if (!keepParam || convertParam == null) {
                        convertParam = showView.getOutputParam();
                        convertParam.procMode = 4;
                        convertParam.audioPath = null;
                        convertParam.audioStart = 0;
                        // If no output file can be made, the save stops here with a tip, before
                        // any message is posted.
                        File outFile = ImageFileUtils.createMediaFile(PhotoMainActivity.this, 3);
                        if (outFile == null) {
                            String tip = "no sdcard";
                            ToastCompat.showToast(PhotoMainActivity.this, tip, Toast.LENGTH_LONG);
                            return;
                        }
                        convertParam.outputPath = outFile.getAbsolutePath();
                        convertParam.coverPath = null;
                        ArrayList<InputRes> inputResArrayList = new ArrayList<>();

                        // updateTimeline runs before the input list is read. Video entries (type 0)
                        // then pick up the volume currently set in the view.
                        slideshow.updateTimeline();
                        for (InputRes res : slideshow.getInputResList()) {
                            // Null entries are left out of the list given to the export.
                            if (res == null) continue;
                            if (res.type == 0) {
                                if (showView != null) {
                                    res.volume = showView.getVideoVolume();
                                }
                            }
                            inputResArrayList.add(res);
                        }

                        convertParam.inputResList = inputResArrayList;
                        convertParam.audioList = null;
                        convertParam.tempDir = SlideshowConfig.tempDir;
                        convertParam.frameRate = 25;
                        convertParam.rotation = 0;
                        convertParam.speed = 1;
                    }

                    // With stickers on the preview and a freshly built param, the sticker export
                    // runs first; otherwise it goes straight to the video export. Both steps run
                    // through the handler 50 ms later.
                    if (showView.getStickerCount() > 0 && !keepParam) {
                        handler.sendEmptyMessageDelayed(MainHandler.EXPORT_STICKER, 50);
                    } else {
                        handler.sendEmptyMessageDelayed(MainHandler.EXPORT_VIDEO, 50);
                    }
                } else {
                    // Shown when the preview is shorter than 1000 ms.
                    String tip = String.format(getResources().getString(R.string.video_save_face_tip3), 1);
                    ToastCompat.showToast(PhotoMainActivity.this, tip, Toast.LENGTH_LONG);
                }
            } else {
                String tip = "No Input Video or Image!";
                ToastCompat.showToast(PhotoMainActivity.this, tip, Toast.LENGTH_LONG);
            }

        } else {
            String tip = "No Input Video or Image!";
            ToastCompat.showToast(PhotoMainActivity.this, tip, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs the export steps on the looper of the thread that creates the activity. It holds the
     * activity through a WeakReference, so a queued message does not keep the activity alive, and
     * it drops the message once the activity has been collected.
     */
    static class MainHandler extends Handler {
        public final static int EXPORT_STICKER = 290;
        public final static int EXPORT_VIDEO = 291;
        public final static int GET_STICKER = 292;

        WeakReference<PhotoMainActivity> activityRef;

        public MainHandler(PhotoMainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoMainActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case EXPORT_STICKER:
                    // Stickers are written under the external files folder in .<labelName>/tmp;
                    // the path is deleted and made again first, and after an exception mkdirs is
                    // tried again if the folder is still missing.
                    String path = String.format("%s/.%s/tmp", activity.getExternalFilesDir(null).toString(), activity.getResources().getString(R.string.labelName));
                    File tmp = new File(path);
                    try {
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                        tmp.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!tmp.exists()) {
                            tmp.mkdirs();
                        }
                    }
                    // The export size is the sticker container's size; if either side is not
                    // positive yet, a square of screen width is used, e.g. 1080 by 1080.
                    int w = activity.screenWidth;
                    int h = activity.screenHeight;
                    if (activity.showView != null) {
                        w = activity.showView.getStickerContainerViewWidth();
                        h = activity.showView.getStickerContainerViewHeight();
                    }
                    if (w <= 0 || h <= 0) {
                        w = activity.screenWidth;
                        h = activity.screenWidth;
                    }
                    // The exported list is kept in exportStickers and passed straight on to
                    // startExport.
                    activity.exportStickers = activity.showView.exportStickers(activity.getApplicationContext(), path, "video_sticker", w, h, activity.convertParam.width, null);
                    activity.startExport(activity.exportStickers);
                    break;
                case GET_STICKER:
                    activity.startExport(activity.exportStickers);
                    break;
                case EXPORT_VIDEO:
                    activity.startExport(null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the share screen: exporting is cleared so saving works again, and result code
        // 0x131 closes this editor as well.
        if (requestCode == 0x102) {
            exporting = false;
            if (resultCode == 0x131) {
                finish();
            }
        }

        // Back from the GIF library: a picked file becomes a sticker, and the tool bar's sticker
        // list is refreshed even when nothing was picked.
        if (requestCode == 0x201) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                addStickerFromIntent(data);
            }
            if (opBar != null) {
                opBar.refreshSticker();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentAndInit(R.layout.activity_photo_main, savedInstanceState);

        // The magic-finger manager is a shared instance whose tracks startExport copies, so it is
        // cleared each time the editor is created.
        MagicFingerManager fingerManager = MagicFingerManager.getInstance();
        if (fingerManager != null) {
            fingerManager.clear();
        }
    }

    @Override
    protected void onDestroy() {
        // Tear-down order: the view first, then the operator, then temp files, then the tool bar.
        if (showView != null) {
            showView.destroy();
        }
        if (slideshow != null) {
            slideshow.release();
            slideshow = null;
        }

        clearTempFiles();

        if (opBar != null) {
            opBar.release();
        }

        super.onDestroy();
    }

    /**
     * Deletes the plain files in SlideshowConfig.tempDir and leaves subfolders, or creates the
     * folder when it is missing; any exception is printed and ignored.
     */
    public void clearTempFiles() {
        try {
            File sdDir = new File(SlideshowConfig.tempDir);
            if (sdDir.exists()) {
                File[] files = sdDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        new File(files[i].getPath()).delete();
                    }
                }
            } else {
                sdDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Same path as the toolbar back button: close an overlay if one is open, otherwise confirm
        // leaving.
        if (!removeTopOverlay()) {
            new ExitDialog(new ExitDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }, this).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops while the activity is in the background.
        if (showView != null) {
            if (showView.isPlaying()) {
                showView.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after startExport released the view. The cover from the capture is hidden, and
        // if the operator still has items it is rebound to the view 50 ms later.
        if (needRestoreShow) {
            needRestoreShow = false;
            if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
                coverImage.setVisibility(View.GONE);
            }
            if (slideshow == null) {
                slideshow = new InputOperator();
            }
            if (slideshow.getCount() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (showView != null) {
                            bindInputOperator();
                        }
                    }
                }, 50);
            }
        }
    }
}
