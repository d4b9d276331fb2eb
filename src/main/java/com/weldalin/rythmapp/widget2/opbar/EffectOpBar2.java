/*
 * Panel for recording special effects over playback. Picking an effect starts playback and opens a
 * coloured cover region on the ColorCoverView, plus an effect whose start is the current play
 * fraction. progressUpdater stretches the cover every 100 ms until the selection is cleared or
 * playback reaches the end, which closes both. currentCover and currentEffect are non-null only
 * while a span is being recorded. The seek bar shows segments built by ResourceListBuilder and
 * seeks the video view. The expected order is initView, then setCoverContainer and setVideoInfo;
 * closing needs coverManager, because it saves the covers there under EFFECT.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.EffectGridAdapter;
import com.weldalin.rythmapp.adapter.ToolTimeAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.ColorCoverView.CoverRegion;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.tips.ToolTip;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;

public class EffectOpBar2 extends NormalOpBar implements
        VideoImageShowView.PlayTimeListener,
        PreViewSeekBar2.VisibleListener,
        EffectGridAdapter.EffectGridListener,
        VideoImageShowView.MagicOpListener {

    private FrameLayout tipContainer;
    private VideoImageShowView videoView;
    private PreViewSeekBar2 seekBar;
    private SpecialEffectShowManager effectManager;
    private ColorCoverView coverView;
    private CoverRegion currentCover;
    private CoverManager coverManager;
    private SpecialEffectRes currentEffect;

    public EffectOpBar2(Context context) {
        super(context);
    }

    public EffectOpBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectOpBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pauses before seeking, then seeks to the progress fraction of the total time, truncated to
     * whole ms. For example, a total of 30000 ms at progress 0.5 gives 15000. seekByUser is passed
     * through as seekTo's second argument.
     */
    private PreViewSeekBar2.ActionListener seekListener = new PreViewSeekBar2.ActionListener() {
        @Override
        public void onSeek(float progress, boolean seekByUser) {
            if (videoView != null && videoView.getInputOperator() != null) {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    long totalTime = videoView.getTotalTimeMs();
                    if (seekByUser) {
                        videoView.seekTo((int) (totalTime * progress), true);
                    } else {
                        videoView.seekTo((int) (totalTime * progress), false);
                    }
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
     * Horizontal effect list with 15 dp spacing; the adapter reports picks back through
     * onEffectSelected.
     */
    private void initEffectList() {
        RecyclerView recyclerView = findViewById(R.id.edit_effect_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        int space = DensityUtil.dip2px(getContext(), 15.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, space, space));
        EffectGridAdapter adapter = new EffectGridAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Detaches this bar from the video view, hides the effect background and stops the progress
     * updater. The current covers are saved to coverManager under EFFECT before the cover view is
     * cleared.
     */
    private void resetEffectState() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        videoView.setEffectBackVisibility(GONE);
        if (seekBar != null) {
            seekBar.clearBitmaps();
        }
        coverManager.saveCovers(coverView.getCovers(), ToolTimeAdapter.ToolTimeType.EFFECT, true);
        coverView.clearCovers();
        removeCallbacks(progressUpdater);
    }

    /**
     * The tip is shown at most once per preference key. If no container has been set yet, the key
     * is not marked, so a later call can still show it.
     */
    private void showEffectTip() {
        if (!TipPrefs.isShown(getContext(), "tip_key_effect")) {
            if (tipContainer != null) {
                ToolTip toolTip = new ToolTip(getContext());
                toolTip.setResource(BitmapLoader.loadFromAssets(getContext().getResources(), "particle/ghots.png"));
                tipContainer.addView(toolTip);
                TipPrefs.setShown(getContext(), "tip_key_effect");
            }
        }
    }

    /**
     * Converts ms to a 0..1 fraction; for example, 4500 of 9000 gives 0.5. The division is in
     * float, so a total of 0 gives NaN or Infinity rather than an exception.
     */
    public void updateSeekPosition(int curTime, int totalTime) {
        if (seekBar != null) {
            float curFactor = (curTime * 1.0f) / totalTime;
            seekBar.setSeekBarPosition(curFactor);
        }
    }

    @Override
    protected void initView(Context context) {
        // seekBar and coverView are looked up here; setVideoInfo and setCoverContainer skip their
        // work while these are null.
        LayoutInflater.from(context).inflate(R.layout.edit_effect_op_2, this, true);
        seekBar = findViewById(R.id.edit_effect_seek_bar);
        coverView = findViewById(R.id.edit_effect_cover_view);
        initEffectList();
        initListeners();
    }

    /**
     * Closes the span being recorded. A cover that never grew is widened by 0.02 so it stays
     * visible; for example, a start of 0.40 gets an end of 0.42. The effect's end is set to the
     * current play fraction, but only if the end of playback has not already closed it.
     */
    @Override
    public void onSelectionCleared() {
        if (coverView != null && currentCover != null) {
            if (currentCover.startFraction == currentCover.endFraction) {
                currentCover.endFraction += 0.02f;
                coverView.invalidate();
            }
        }
        removeCallbacks(progressUpdater);
        currentCover = null;
        if (currentEffect != null) {
            currentEffect.setEndShowPosition((float) videoView.getCurPlayMs() / videoView.getTotalTimeMs());
            currentEffect = null;
        }
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onEffectSelected(SpecialEffectRes res) {
        if (videoView != null && res != null) {
            // The effect background is shown only for the first cover; removeEffect hides it again when
            // the last cover goes.
            if (coverView.getCovers().size() == 0) {
                videoView.setEffectBackVisibility(VISIBLE);
            }
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            // The new cover starts and ends at the current play fraction; for example, 6000 ms of
            // 20000 gives 0.3. progressUpdater then moves its end forward.
            currentCover = new CoverRegion(getRandomColor());
            currentCover.startFraction = (float) videoView.getCurPlayMs() / videoView.getTotalTimeMs();
            currentCover.endFraction = currentCover.startFraction;
            if (coverView != null) {
                coverView.addCover(currentCover);
                coverView.invalidate();
            }
            post(progressUpdater);
            // The object returned by copyRes is the one added to the manager and given its start
            // here and its end later; res itself is only used for its name in the event log.
            currentEffect = res.copyRes();
            currentEffect.setStartShowPosition((float) videoView.getCurPlayMs() / videoView.getTotalTimeMs());
            if (effectManager != null) {
                effectManager.addEffect(currentEffect);
            }
            videoView.refreshEffects();
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            EventTracker.logEvent(getContext(), "Magic", "Effect", res.getName());
        }
    }

    /**
     * Reposts itself every 100 ms until removeCallbacks stops it, redrawing even when no cover is
     * open. The end only moves while playback is at or past the cover's start, so after a seek
     * back before the start, the end stays where it was.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float curFactor = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= curFactor) {
                    currentCover.endFraction = curFactor;
                }
            }
            coverView.invalidate();
            postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Runs once at the end of playback and extends the open cover to 1.0, provided playback is at
     * or past its start. removeCallbacks drops any copy that is still queued.
     */
    private Runnable finishUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float curFactor = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= curFactor) {
                    currentCover.endFraction = 1.0f;
                }
            }
            if (coverView != null) {
                coverView.invalidate();
            }
            removeCallbacks(finishUpdater);
        }
    };

    /**
     * The total comes from the input operator's duration, and the seek bar update is posted so
     * that it runs on this view's UI thread.
     */
    @Override
    public void onPlayTimeChanged(final int curTimeMs) {
        if (videoView != null && videoView.getInputOperator() != null) {
            final int totalTimeMs = videoView.getInputOperator().getTotalDuration();
            post(new Runnable() {
                @Override
                public void run() {
                    updateSeekPosition(curTimeMs, totalTimeMs);
                }
            });
            // Playback within 200 ms of the end counts as having reached the end
            boolean end = (curTimeMs + 200) >= totalTimeMs;
            // endReached latches once the end has been handled and resets only when playback
            // leaves the last 200 ms. That way one pass through the end closes the effect once,
            // and a later pass can close another.
            if (!end && endReached) {
                endReached = false;
            }
            // For example, with a total of 10000 ms, a time of 9850 counts as the end: the effect
            // ends at 1.0 and the cover is finished by finishUpdater. currentCover stays set until
            // onSelectionCleared.
            if (currentEffect != null) {
                if (end && !endReached) {
                    currentEffect.setEndShowPosition(1.0f);
                    currentEffect = null;
                    removeCallbacks(progressUpdater);
                    post(finishUpdater);
                    endReached = true;
                }
            }
        }
    }

    boolean endReached = false;

    /**
     * Redraws the covers once the video view reports it is ready.
     */
    @Override
    public void onReady() {
        if (coverView != null) {
            coverView.invalidate();
        }
    }

    /**
     * Undoes the last cover, and hides the effect background when none are left. Separately, it
     * removes the manager's last effect and refreshes playback only when that removal returned an
     * effect.
     */
    @Override
    public void removeEffect() {
        if (videoView != null) {
            if (coverView != null) {
                if (coverView.getCovers().size() > 0) {
                    coverView.undoLastCover();
                    if (coverView.getCovers().size() <= 0) {
                        videoView.setEffectBackVisibility(GONE);
                    }
                }
            }
        }
        if (videoView != null) {
            if (effectManager != null) {
                if (effectManager.removeEffect(effectManager.getCount() - 1) != null) {
                    videoView.refreshEffects();
                }
            }
        }
    }

    @Override
    protected void onLeftClick() {
        dismiss();
        // Both buttons close the same way, dismissing first and then releasing the video view's
        // callbacks and saving the covers.
        resetEffectState();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        resetEffectState();
    }

    @Override
    protected String getTile() {
        return getContext().getString(R.string.edit_effect_title);
    }

    /**
     * Replaces whatever the cover view shows with the covers saved under EFFECT. coverManager is
     * stored even before the view exists, and a null saved list leaves the view empty.
     */
    public void setCoverContainer(CoverManager coverManager) {
        this.coverManager = coverManager;
        if (this.coverView != null) {
            coverView.clearCovers();
            List<CoverRegion> regions = coverManager.getCovers(ToolTimeAdapter.ToolTimeType.EFFECT);
            if (regions == null) return;
            for (CoverRegion region : regions) {
                coverView.addCover(region);
            }
        }
    }

    /**
     * Takes the same 0..1 fraction that updateSeekPosition computes.
     */
    public void setDefaultSeekBallPosition(float factor) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(factor);
        }
    }

    /**
     * The tip is tried as soon as a container is supplied.
     */
    public void setFullTool(FrameLayout frameLayout) {
        tipContainer = frameLayout;
        showEffectTip();
    }

    /**
     * Takes over the view only when it has an input operator and the seek bar is inflated. The
     * effect background is shown only if covers were already restored by setCoverContainer, so
     * that call must come first. The view's effect manager is reused, or a new one is created and
     * installed into the view.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView != null
                && videoView.getInputOperator() != null
                && seekBar != null) {
            videoView.setPlayTimeListener(this);
            videoView.setBarCommonCallback(this);
            seekBar.setActionListener(seekListener);
            seekBar.setVisibleListener(this);
            if (coverView != null && coverView.getCovers().size() > 0) {
                videoView.setEffectBackVisibility(VISIBLE);
            }
            seekBar.setSegments(
                    ResourceListBuilder.create().buildItems(videoView.getInputOperator()),
                    videoView.getTotalTimeMs()
            );
            effectManager = videoView.getSpecialEffectShowManager();
            if (effectManager == null) {
                effectManager = new SpecialEffectShowManager();
                videoView.setSpecialEffectShowManager(effectManager);
            }
        }
    }
}
