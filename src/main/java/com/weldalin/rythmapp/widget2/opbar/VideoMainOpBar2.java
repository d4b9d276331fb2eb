/*
 * Hosts the main editing bar: a preview seek bar plus a horizontal tool list whose picks open
 * editing panels. Each panel is built fresh, given the preview, the shared CoverManager and the
 * full-tool frame, then stacked over this bar in its parent with a slide-up animation. Once
 * setVideoInfo has run, this bar is the preview's play-time and sticker listener, so playback
 * moves the seek bar and user seeks move playback. Sticker progress is forwarded to the sticker
 * manager and the cover manager. release clears the covers and frees the effect and sticker
 * managers held by the preview.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.adapter.ToolTimeAdapter;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;
import com.weldalin.rythmapp.widget2.StickerOpBar3;

import java.util.ArrayList;
import java.util.List;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;

import video.sticker.core.event.StickerEvents;

public class VideoMainOpBar2 extends RelativeLayout implements VideoImageShowView.PlayTimeListener, StickerEvents.OnStickerChangedListener {
    /**
     * Seek bar showing the position as a fraction of the total, with segment marks built from the
     * inputs.
     */
    private PreViewSeekBar2 seekBar;
    private VideoImageShowView videoView;
    private StickerOpBar3 stickerBar;
    /**
     * Created once in initView and shared by the filter, effect, finger and magic panels; it also
     * gets sticker progress and is cleared in release.
     */
    private CoverManager coverManager;
    /**
     * Handed to each new sticker panel only when it was set before the sticker tool is chosen.
     */
    private StickerOpBar3.StickAddListener addClickListener;
    private FrameLayout fullTool;
    private PreViewSeekBar2.ActionListener seekListener = new PreViewSeekBar2.ActionListener() {
        // Pauses, then maps the fraction to milliseconds of getTotalTimeMs, e.g. 0.25 of 8000 =
        // 2000; isUser is passed through as the seek's second argument.
        @Override
        public void onSeek(float seekPercent, boolean isUser) {

            if (videoView == null || videoView.getInputOperator() == null) {
                return;
            }
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                long totalTime = videoView.getTotalTimeMs();
                if (isUser) {
                    videoView.seekTo((int) (totalTime * seekPercent), true);
                } else {
                    videoView.seekTo((int) (totalTime * seekPercent), false);
                }
            }
        }

        @Override
        public void onSeekStart() {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
    };
    /**
     * The same list object is handed to each filter panel opened here and returned as it is by
     * getFunctionFilterHelpers.
     */
    private List<FunctionFilterHelper> functionFilterHelpers = new ArrayList<>();
    private ToolTimeAdapter.OnToolTimeSelectedListener menuListener = new ToolTimeAdapter.OnToolTimeSelectedListener() {
        @Override
        public void onToolTimeSelected(ToolTimeAdapter.ToolTimeType data) {
            // A null pick is ignored; each known tool opens its panel and then logs an event under
            // the tool's name.
            if (data == null) {
                return;
            }
            switch (data) {
                case TIME:
                    showTimeBar();
                    EventTracker.logEvent(getContext(), "Magic", "Function", "TIME");
                    break;
                case FILTER:
                    showFilterBar();
                    EventTracker.logEvent(getContext(), "Magic", "Function", "FILTER");
                    break;
                case EDIT:
                    // After each clip edit the callback rebuilds the seek bar segments and total
                    // from the operator, so segment marks follow the edited clip lengths.
                    final ClipEditOpBar editOpBar = new ClipEditOpBar(getContext());
                    editOpBar.setOnEditStateChangeListener(new ClipEditOpBar.EditStateListener() {
                        @Override
                        public void onEditStateChanged() {
                            if (videoView == null || seekBar == null || videoView.getInputOperator() == null) {
                                return;
                            }
                            seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()), videoView.getTotalTimeMs());
                        }
                    });
                    editOpBar.setVideoInfo(videoView);
                    addPanel(editOpBar);
                    EventTracker.logEvent(getContext(), "Magic", "Function", "EDIT");
                    break;
                case FINGER:
                    showFingerBar();
                    EventTracker.logEvent(getContext(), "Magic", "Function", "FINGER");
                    break;
                case MAGIC:
                    showMagicBar();
                    EventTracker.logEvent(getContext(), "Magic", "Function", "MAGIC");
                    break;
                case MUSIC:
                    showMusicBar();
                    EventTracker.logEvent(getContext(), "Magic", "Function", "MUSIC");
                    break;
                case EFFECT:
                    final EffectOpBar2 effectBar = new EffectOpBar2(getContext());
                    effectBar.setCoverContainer(coverManager);
                    effectBar.setVideoInfo(videoView);
                    // The full tool reaches the effect panel only 500 ms after creation, so it has
                    // none before then; the filter panel waits 300 ms.
                    effectBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            effectBar.setFullTool(fullTool);
                        }
                    }, 500);
                    // The panel starts at the seek bar position only while paused, since during
                    // playback that position keeps moving.
                    if (videoView != null && !videoView.isPlaying() && seekBar != null) {
                        effectBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
                    }
                    addPanel(effectBar);
                    EventTracker.logEvent(getContext(), "Magic", "Function", "EFFECT");
                    break;
                case STICKER:
                    // Kept in a field so refreshSticker reaches the newest sticker panel; each
                    // pick replaces the reference.
                    stickerBar = new StickerOpBar3(getContext());
                    stickerBar.setVideoInfo(videoView);
                    stickerBar.setMainOpBar2(VideoMainOpBar2.this);
                    if (addClickListener != null) {
                        stickerBar.setOnStickAddClickListener(addClickListener);
                    }
                    if (videoView != null && !videoView.isPlaying()) {
                        PreViewSeekBar2 previewBar = seekBar;
                    }
                    addPanel(stickerBar);
                    EventTracker.logEvent(getContext(), "Magic", "Function", "STICKER");
                    break;
                default:
                    break;
            }
        }
    };

    public VideoMainOpBar2(Context context) {
        super(context);
        initView(context);
    }

    public VideoMainOpBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoMainOpBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void showTimeBar() {
        TimeOpBar opBar = new TimeOpBar(getContext());
        opBar.setVideoInfo(videoView);
        opBar.setFullTool(fullTool);
        opBar.setMainOpBar2(this);
        addPanel(opBar);
    }

    /**
     * Panels are added as full-size children of this bar's parent so they cover it; if this bar
     * has no parent the panel is never shown. The animation slides it up from this bar's height to
     * its place in 300 ms.
     */
    private void addPanel(View view) {
        if (getParent() != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) getParent()).addView(view, lp);
            Animation anim = new TranslateAnimation(0, 0, getHeight(), 0);
            anim.setDuration(300);
            view.startAnimation(anim);
        }
    }

    private void showFilterBar() {
        final FilterOpBar2 opBar = new FilterOpBar2(getContext());
        opBar.setCoverContainer(coverManager);
        opBar.setVideoInfo(videoView);
        opBar.setFunctionFilterHelpers(functionFilterHelpers);
        if (videoView != null && !videoView.isPlaying() && seekBar != null) {
            opBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
        }
        opBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                opBar.setFullTool(fullTool);
            }
        }, 300);
        addPanel(opBar);
    }

    private void showFingerBar() {
        MagicFingerOpBar fingerOpBar = new MagicFingerOpBar(getContext());
        fingerOpBar.setCoverContainer(coverManager);
        fingerOpBar.setVideoInfo(videoView);
        fingerOpBar.setFullTool(fullTool);
        if (videoView != null && !videoView.isPlaying() && seekBar != null) {
            fingerOpBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
        }
        addPanel(fingerOpBar);
    }

    /**
     * Run by every constructor, so coverManager is never null after construction; the seek
     * listener is hooked only when the layout holds a seek bar.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.panel_main_op2, this, true);
        seekBar = findViewById(R.id.seekBar);
        if (seekBar != null) {
            seekBar.setActionListener(seekListener);
        }
        RecyclerView toolList = findViewById(R.id.list_main_tool);
        toolList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ToolTimeAdapter adapter = new ToolTimeAdapter(context);
        adapter.setOnToolTimeSelectedListener(menuListener);
        toolList.setAdapter(adapter);
        coverManager = new CoverManager();
    }

    private void showMagicBar() {
        MagicOpBar2 magicOpBar = new MagicOpBar2(getContext());
        magicOpBar.setCoverContainer(coverManager);
        magicOpBar.setVideoInfo(videoView);
        magicOpBar.setFullTool(fullTool);
        if (videoView != null && !videoView.isPlaying() && seekBar != null) {
            magicOpBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
        }
        addPanel(magicOpBar);
    }

    private void showMusicBar() {
        MusicOpBar2 musicOpBar = new MusicOpBar2(getContext());
        musicOpBar.setVideoInfo(videoView);
        musicOpBar.setFullTool(fullTool);
        if (videoView != null && !videoView.isPlaying() && seekBar != null) {
            musicOpBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
        }
        addPanel(musicOpBar);
    }

    public void refreshSticker() {
        if (stickerBar != null) {
            stickerBar.refreshStickerList();
        }
    }

    @Override
    public void onStickerProgress(int time) {
        if (videoView != null) {
            if (videoView.getStickerManager() != null) {
                videoView.getStickerManager().updateProgress(time);
            }
        }
        if (coverManager != null) {
            coverManager.setProgress(time);
        }
    }

    /**
     * Start, stop and state changes are ignored; only time changes move the seek bar.
     */
    @Override
    public void onPlayStop() {
    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayStateChanged(int state) {

    }

    public List<FunctionFilterHelper> getFunctionFilterHelpers() {
        return functionFilterHelpers;
    }

    @Override
    public void onPlayTimeChanged(final int time) {
        // The update is posted to this view's thread, and the total is read when the runnable
        // runs; e.g. 2000 of 8000 sets 0.25.
        if (videoView != null && videoView.getInputOperator() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    setSeekPosition(time, videoView.getInputOperator().getTotalDuration());
                }
            });
        }
    }

    public void setAddClickListener(StickerOpBar3.StickAddListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    public void setDefaultFunction(ToolAdapter.ToolType functionType) {
        // Only MUSIC, MAGIC and FILTER open a panel; any other type does nothing.
        switch (functionType) {
            case MUSIC:
                showMusicBar();
                break;
            case MAGIC:
                showMagicBar();
                break;
            case FILTER:
                showFilterBar();
                break;
            default:
                break;
        }
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    /**
     * Listeners and segments are set only when the preview, its operator and the seek bar all
     * exist; otherwise the preview is just stored. TimeOpBar re-registers this bar as play-time
     * listener when it closes.
     */
    public void setVideoInfo(VideoImageShowView videoInfo) {
        this.videoView = videoInfo;
        if (videoView != null && videoView.getInputOperator() != null && this.seekBar != null) {
            videoView.setPlayTimeListener(this);
            videoView.setOnStickerChangedListener(this);
            seekBar.setSegments(ResourceListBuilder.create().buildItems(videoInfo.getInputOperator()), videoView.getTotalTimeMs());
        }
    }

    /**
     * Each manager is released and then detached from the preview, so later calls on the preview
     * do not reach a released manager.
     */
    public void release() {
        if (coverManager != null) {
            coverManager.clear();
        }
        if (videoView != null) {
            if (videoView.getSpecialEffectShowManager() != null) {
                videoView.getSpecialEffectShowManager().release();
                videoView.setSpecialEffectShowManager(null);
            }
            if (videoView.getStickerManager() != null) {
                videoView.getStickerManager().release();
                videoView.setStickerManager(null);
            }
        }
    }

    /**
     * Position is the fraction of the total, e.g. 3000 / 12000 = 0.25.
     */
    public void setSeekPosition(int currentTime, int totalTime) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(currentTime / (float) totalTime);
        }
    }

}
