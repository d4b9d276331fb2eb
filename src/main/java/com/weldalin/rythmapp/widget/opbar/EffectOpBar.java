/*
 * Lets the user paint special effects onto a video timeline. Picking an effect from the horizontal
 * list starts playback, adds a copy of the effect with a start position to the shared effect
 * manager, and opens a colored cover region on the time bar. progressUpdater grows that cover
 * every 100 ms until onSelectionCleared fixes the effect's end position at the current fraction;
 * if playback comes within 200 ms of the end first, onPlayTimeChanged closes the effect at 1.0
 * instead. setCoverContainer restores earlier covers, and release() saves them back when either
 * header button dismisses the bar.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.EffectGridAdapter;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.PreViewSeekBar;
import com.weldalin.rythmapp.widget.tips.ToolTip;

import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;

/**
 * 特效控件
 *
 */
@Deprecated
public class EffectOpBar extends NormalOpBar implements VideoImageShowView.PlayTimeListener, PreViewSeekBar
        .VisibleListener, EffectGridAdapter.EffectGridListener, VideoImageShowView.MagicOpListener {
    private VideoImageShowView videoView;
    private PreViewSeekBar seekBar;
    private ColorCoverView coverView;
    /**
     * Cover being extended while an effect is held; set in onEffectSelected and nulled in
     * onSelectionCleared, so null means no selection is open.
     */
    private ColorCoverView.CoverRegion selectedCover;
    private CoverManager coverContainer;

    /**
     * Taken from the player in setVideoInfo, or created and installed there, but only for an input
     * of type 0; otherwise it stays null and effects are neither added nor removed.
     */
    private SpecialEffectShowManager effectManager;
    /**
     * Copy of the chosen effect whose end position is still open; cleared once the end is set,
     * either when the selection clears or when playback ends.
     */
    private SpecialEffectRes currentEffect;

    private FrameLayout tipContainer;

    public EffectOpBar(Context context) {
        super(context);
    }

    public EffectOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLeftClick() {
        // Both buttons dismiss and then release, so the covers are saved under EFFECT whichever
        // button is pressed.
        dismiss();
        release();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        release();
    }

    @Override
    protected void initView(Context context) {
        // The seek bar and cover view found here are null-checked by most later methods.
        LayoutInflater.from(context).inflate(R.layout.layout_effect_bar, this, true);
        seekBar = (PreViewSeekBar) findViewById(R.id.effect_seek_bar);
        coverView = (ColorCoverView) findViewById(R.id.effect_time_cover);
        initRecycler();

        initListeners();
    }

    private void initRecycler() {
        RecyclerView stickerRecycler = (RecyclerView) findViewById(R.id.effect_list);
        // Horizontal list with 15 dp of spacing converted to pixels; the adapter reports picks
        // back through onEffectSelected.
        stickerRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        int spacing = DensityUtil.dip2px(getContext(), 15f);
        stickerRecycler.addItemDecoration(new SpaceItemDecoration(spacing, spacing, spacing));
        EffectGridAdapter adapter = new EffectGridAdapter(getContext());
        adapter.setListener(this);
        stickerRecycler.setAdapter(adapter);
    }

    public void setSeekPosition(int curPlayPosition, int totalDuration) {
        if (null != seekBar) {
            // Converts milliseconds to a bar fraction, e.g. 3000 of 12000 gives 0.25.
            seekBar.setSeekBarPosition(curPlayPosition * 1.0f / totalDuration);
        }
    }

    @Override
    public void onPlayTimeChanged(final int position) {
        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }
        // The total is read on the calling thread, and only the seek bar update is posted to this
        // view's message queue.
        final int totalDuration = videoView.getInputOperator().getTotalDuration();
        post(new Runnable() {
            @Override
            public void run() {
                setSeekPosition(position, totalDuration);
            }
        });

        // Within 200 ms of the end counts as finished, e.g. 9850 + 200 >= 10000 is true for a
        // 10000 ms video.
        boolean playEnd = position + 200 >= totalDuration;

        // Moving back from the end re-arms the latch, so the end handling can run again on the
        // next pass.
        if (!playEnd && effectEnded) {
            effectEnded = false;
        }

        // An effect still open at the end is pinned to the full length, growth stops, and
        // finishUpdater stretches its cover to the bar's end.
        if (currentEffect != null && playEnd) {
            if (!effectEnded) {
                currentEffect.setEndShowPosition(1.0f);
                currentEffect = null;
                removeCallbacks(progressUpdater);
                post(finishUpdater);
                effectEnded = true;
            }
        }
    }

    @Override
    public void onVisible() {
        if (coverView != null) {
            coverView.invalidate();
        }
    }

    /**
     * Reposts itself every 100 ms until removeCallbacks stops it; the cover's end follows the
     * playhead only while the playhead is not before its start, so after a seek back the region
     * never inverts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (selectedCover != null) {
                float fractionEnd = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (selectedCover.startFraction <= fractionEnd) {
                    selectedCover.endFraction = fractionEnd;
                }
            }
            coverView.invalidate();
            postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Runs once per post: it sets the open cover's end to 1.0 unless the playhead lies before its
     * start.
     */
    private Runnable finishUpdater = new Runnable() {
        @Override
        public void run() {
            if (selectedCover != null) {
                float fractionEnd = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (selectedCover.startFraction <= fractionEnd) {
                    selectedCover.endFraction = 1.0f;
                }
            }
            if (coverView != null) {
                coverView.invalidate();
            }
            removeCallbacks(finishUpdater);
        }
    };

    private PreViewSeekBar.ActionListener seekListener = new PreViewSeekBar.ActionListener() {
        @Override
        public void onSeek(float position, boolean isTouch) {
            if (videoView != null && videoView.getInputOperator() != null) {
                if (null != videoView) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
                InputRes input = videoView.getInputOperator().getInputRes(0);
                if (null != input) {
                    long videoDuration = (input.endMs - input.startMs);
                    if (videoDuration <= 0) {
                        videoDuration = input.durationMs;
                    }
                    if (isTouch) {
                        videoView.seekTo((int) (position * videoDuration), true);
                    } else {
                        videoView.seekTo((int) (position * videoDuration), false);
                    }
                }
            }
        }

        @Override
        public void onSeekBegin() {
            if (null != videoView) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
    };

    @Override
    protected String getTile() {
        return getContext().getString(R.string.txt_effect);
    }

    @Override
    public void onEffectSelected(SpecialEffectRes effectRes) {
        if (null != videoView && effectRes != null) {
            // Only the first cover turns on the effect background overlay.
            if (coverView.getCovers().size() == 0) {
                videoView.setEffectBackVisibility(View.VISIBLE);
            }

            if (!videoView.isPlaying()) {
                videoView.play();
            }
            // The new cover starts as a zero-length region at the current play fraction and is
            // grown by progressUpdater.
            selectedCover = new ColorCoverView.CoverRegion(getRandomColor());
            selectedCover.startFraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
            selectedCover.endFraction = selectedCover.startFraction;
            if (coverView != null) {
                coverView.addCover(selectedCover);
                coverView.invalidate();
            }

            post(progressUpdater);

            // A copy is stored so that each application keeps its own start and end positions.
            currentEffect = effectRes.copyRes();
            currentEffect.setStartShowPosition(videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs());
            if (null != effectManager) {
                effectManager.addEffect(currentEffect);
            }

            videoView.refreshEffects();
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            EventTracker.logEvent(getContext(), "Magic", "Effect", effectRes.getName());
        }
    }

    @Override
    public void removeEffect() {
        // Undoes the latest cover and, separately, the latest entry in the effect manager; the
        // overlay is hidden once no covers remain.
        if (videoView != null && coverView != null && coverView.getCovers().size() > 0) {
            coverView.undoLastCover();
            if (coverView.getCovers().size() <= 0) {
                videoView.setEffectBackVisibility(View.GONE);
            }
        }
        if (videoView != null && effectManager != null) {
            // The last index is used, so effects are removed in reverse order of selection.
            SpecialEffectRes effectRes = effectManager.removeEffect(effectManager.getCount() - 1);
            if (null != effectRes) {
                videoView.refreshEffects();
            }
        }
    }

    @Override
    public void onSelectionCleared() {
        if (coverView != null && selectedCover != null
                && selectedCover.startFraction == selectedCover.endFraction) {
            // keep a zero-length cover visible
            selectedCover.endFraction = selectedCover.startFraction + (0.02f);
            coverView.invalidate();
        }

        // Stops cover growth and ends the open effect at the current play fraction.
        removeCallbacks(progressUpdater);
        selectedCover = null;

        if (currentEffect != null) {
            currentEffect.setEndShowPosition((float) videoView.getCurPlayMs() / videoView.getTotalTimeMs());
            currentEffect = null;
        }
    }

    /**
     * Set once the end handling has run during the current pass to the end; cleared in
     * onPlayTimeChanged when playback is more than 200 ms from the end.
     */
    boolean effectEnded = false;

    /**
     * 初始化播放器
     */
    public void setVideoInfo(VideoImageShowView showView) {
        // The player is stored even if the method returns early, and listeners are registered only
        // when an input operator and the seek bar both exist.
        this.videoView = showView;

        if (videoView == null || videoView.getInputOperator() == null || seekBar == null) {
            return;
        }
        videoView.setPlayTimeListener(this);
        videoView.setBarCommonCallback(this);
        seekBar.setActionListener(seekListener);
        seekBar.setVisibleListener(this);

        // Covers restored by setCoverContainer turn the overlay on straight away.
        if (coverView != null && coverView.getCovers().size() > 0) {
            videoView.setEffectBackVisibility(View.VISIBLE);
        }
        InputRes input = videoView.getInputOperator().getInputRes(0);
        // Thumbnails and the effect manager are set up only for an input of type 0.
        if (input != null && input.type == 0) {
            seekBar.loadVideo(input.path, input.durationMs);
            effectManager = showView.getSpecialEffectShowManager();
            if (effectManager == null) {
                effectManager = new SpecialEffectShowManager();
                showView.setSpecialEffectShowManager(effectManager);
            }
        }
    }

    /**
     * Takes a bar fraction directly, unlike setSeekPosition.
     */
    public void setDefaultSeekBallPosition(float position) {
        if (null != seekBar) {
            seekBar.setSeekBarPosition(position);
        }
    }

    /**
     * Expects setVideoInfo and setCoverContainer to have run, since videoView, coverContainer and
     * coverView are used here without checks.
     */
    private void release() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        videoView.setEffectBackVisibility(View.GONE);
        if (null != seekBar) {
            seekBar.recycleBitmaps();
        }
        // Covers are saved under EFFECT before being cleared from the view.
        coverContainer.saveCovers(coverView.getCovers(), ToolAdapter.ToolType.EFFECT, true);
        coverView.clearCovers();
        removeCallbacks(progressUpdater);
    }

    /**
     * Replaces the shown covers with those saved under EFFECT; a null list leaves the bar empty.
     */
    public void setCoverContainer(CoverManager container) {
        this.coverContainer = container;
        if (coverView != null) {
            coverView.clearCovers();
            List<ColorCoverView.CoverRegion> regions = coverContainer.getCovers(ToolAdapter.ToolType
                    .EFFECT);
            if (regions == null) {
                return;
            }
            for (ColorCoverView.CoverRegion region : regions) {
                coverView.addCover(region);
            }
        }
    }

    public void setFullTool(FrameLayout layout) {
        this.tipContainer = layout;
        showTip();
    }

    private void showTip() {
        // The tip shows once: the flag is stored only after the tip is added, so a null container
        // leaves it free to show on a later call.
        if (!TipPrefs.isShown(getContext(), "tip_key_effect")) {
            if (tipContainer != null) {
                ToolTip toolTip = new ToolTip(getContext());
                toolTip.setResource(BitmapLoader.loadFromAssets(getContext().getResources(), "particle/ghots.png"));
                tipContainer.addView(toolTip);

                TipPrefs.setShown(getContext(), "tip_key_effect");
            }
        }
    }
}
