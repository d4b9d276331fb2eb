/*
 * Lets the user paint particle effects onto a playing video with a finger, and marks each painted
 * time span as a colored region on a timeline cover view. setVideoInfo registers this bar as the
 * listener for the video view and the seek bar. onFingerDown opens a ParticleTrack and a
 * CoverRegion, onFingerDrag adds points to the track, and onFingerUp closes both. While a finger
 * is down, updateProgressTask stretches the region every 100 ms, and onPlayTimeChanged closes the
 * open track when playback nears the end. reset runs on either header button and uses videoView,
 * coverView and coverContainer without null checks, so setVideoInfo and setCoverContainer must
 * have supplied them first.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MagicAdapter;
import com.weldalin.rythmapp.adapter.ToolTimeAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.MagicEffectSizeBar;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.tips.MagicTipOne;
import com.weldalin.rythmapp.widget.tips.MagicTipTwo;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import java.util.Iterator;
import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.GPUVideoView;

public class MagicFingerOpBar extends NormalOpBar implements VideoImageShowView.PlayTimeListener, GPUVideoView.GLViewListener,
        VideoImageShowView.FingerClickListener, PreViewSeekBar2.VisibleListener, MagicEffectSizeBar.SizeChangeListener,
        VideoImageShowView.MagicOpListener, MagicTipOne.OnTipClickListener {
    private PreViewSeekBar2 seekBar;
    private ColorCoverView coverView;
    /**
     * Region being drawn during the current finger gesture; it is null between gestures, which
     * stops updateProgressTask and finishProgressTask from changing it.
     */
    private ColorCoverView.CoverRegion currentCover;
    /**
     * Track being recorded during the current gesture; an endTime of -1 means it is still open.
     */
    private ParticleTrack particleTrack;
    private MagicBean currentMagic;
    private MagicEffectSizeBar effectSizeBar;
    private CoverManager coverContainer;
    private VideoImageShowView videoView;
    private FrameLayout toolContainer;
    /**
     * Effect size in the range 0 to 1 given to each new track. It is replaced by a MagicRes's own
     * scale when one is selected, and by the size bar.
     */
    private float scale = 0.5f;
    private PreViewSeekBar2.ActionListener seekListener = new PreViewSeekBar2.ActionListener() {

        @Override
        public void onSeek(float fraction, boolean fromUser) {
            if (videoView == null || videoView.getInputOperator() == null || videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            // The target is the fraction times the total length, truncated to int. For example,
            // 0.333 of 10000 ms seeks to 3330 ms.
            long totalTimeMs = videoView.getTotalTimeMs();
            if (fromUser) {
                videoView.seekTo((int) (totalTimeMs * fraction), true);
            } else {
                videoView.seekTo((int) (totalTimeMs * fraction), false);
            }
        }

        @Override
        public void onSeekStart() {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    };

    public MagicFingerOpBar(Context context) {
        super(context);
    }

    public MagicFingerOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicFingerOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A touch anywhere on the bar closes an open size bar.
     */
    @Override
    protected void onTouchDown() {
        super.onTouchDown();

        if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Detaches this bar from the video view, turns the effect off, and saves the drawn regions to
     * coverContainer under FINGER before clearing them from the view. It then stops the periodic
     * progress task so the task no longer redraws the view.
     */
    private void reset() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        if (seekBar != null) {
            seekBar.clearBitmaps();
        }
        videoView.setMagicEnabled(false);
        videoView.releaseMagic();
        videoView.setOnFingerClickListener(null);
        coverContainer.saveCovers(coverView.getCovers(), ToolTimeAdapter.ToolTimeType.FINGER, true);
        coverView.clearCovers();
        videoView.setMagicButtonsVisibility(View.GONE, View.GONE);
        removeCallbacks(updateProgressTask);

        if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Multiplying by 1.0f forces float division, so 3000 of 12000 ms gives 0.25. A zero
     * totalDuration gives Infinity, or NaN at 0 ms.
     */
    public void setProgressPosition(int curMS, int totalDuration) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(1.0f * curMS / totalDuration);
        }
    }

    @Override
    protected void onLeftClick() {
        reset();
        dismiss();
    }

    @Override
    protected void onRightClick() {
        reset();
        dismiss();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.common_magic_editor, this, true);
        this.seekBar = (PreViewSeekBar2) this.findViewById(R.id.seekbar);

        RecyclerView recyclerviewFg = (RecyclerView) this.findViewById(R.id.rc_magic);
        LinearLayoutManager ll = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerviewFg.setLayoutManager(ll);
        // 设置item之间的间隔
        int height = DensityUtil.dip2px(getContext(), 15);
        // 15 dp converted to pixels is used for all three spacing arguments.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(height, height, height);
        recyclerviewFg.addItemDecoration(itemDecoration);

        MagicAdapter magicAdapter = new MagicAdapter(getContext());
        magicAdapter.setOnMagicSelectedListener(new MagicAdapter.OnMagicSelectedListener() {
            @Override
            public void onMagicSelected(MagicBean newMagic) {
                videoView.setMagicEnabled(true);
                if (newMagic != null) {
                    currentMagic = newMagic;
                    if (currentMagic instanceof MagicRes) {
                        MagicRes mr = (MagicRes) currentMagic;
                        scale = mr.scale;
                        videoView.setMagicButtonsVisibility(View.VISIBLE, View.VISIBLE);
                    } else {
                        videoView.setMagicButtonsVisibility(View.VISIBLE, View.GONE);
                    }
                    EventTracker.logEvent(getContext(), "Magic", "Magic", currentMagic.getMagicName());
                }
                showMagicTip();
            }
        });
        recyclerviewFg.setAdapter(magicAdapter);

        this.coverView = (ColorCoverView) findViewById(R.id.coverview);
        initListeners();
    }

    /**
     * The tip is shown once per stored key, and only after setFullTool has supplied a container.
     * The key is marked shown as soon as the tip is added.
     */
    private void showMagicTip() {
        if (!TipPrefs.isShown(getContext(), "tip_key_magic") && null != toolContainer) {
            MagicTipOne tipOne = new MagicTipOne(getContext());
            tipOne.setListener(this);
            toolContainer.addView(tipOne);
            TipPrefs.setShown(getContext(), "tip_key_magic");
        }
    }

    @Override
    protected String getTile() {
        return this.getContext().getResources().getString(R.string.widget_string_magic);
    }

    /**
     * Latches so the end handling runs only once per arrival near the end; it is cleared when
     * playback moves back from the end.
     */
    boolean endReached = false;

    @Override
    public void onPlayTimeChanged(final int curMs) {
        if (videoView != null && videoView.getInputOperator() != null) {
            final int totalMs = videoView.getInputOperator().getTotalDuration();

            // The seek bar update is posted to this view's message queue rather than applied in
            // the callback.
            post(new Runnable() {
                @Override
                public void run() {
                    setProgressPosition(curMs, totalMs);
                }
            });

            // Anything within 200 ms of the end counts as the end. For example, with a total of
            // 10000 ms, 9850 + 200 = 10050 ≥ 10000, so the track is treated as at the end.
            boolean atEnd = curMs + 200 >= totalMs;
            if (!atEnd && endReached) {
                endReached = false;
            }

            if (atEnd && !endReached) {
                // A still-open track is closed at the full duration. Periodic extension stops, and
                // finishProgressTask stretches the region to the end of the timeline.
                if (null != particleTrack && particleTrack.endTime == -1f) {
                    particleTrack.endTime = totalMs;
                    removeCallbacks(updateProgressTask);
                    post(finishProgressTask);
                }
                endReached = true;
            }
        }
    }

    @Override
    public void onReady() {
        if (coverView != null) {
            coverView.invalidate();
        }
    }

    @Override
    public void onFingerDrag(float x, float y, float width, float height) {
        if (videoView == null) {
            return;
        }
        if (!videoView.isPlaying()) {
            videoView.play();
        }
        if (null != particleTrack) {
            ParticleTrack.Track track = new ParticleTrack.Track(new PointF(x, y), new PointF(width, height), videoView.getCurPlayMs());
            particleTrack.addTrack(track);
        }
    }

    @Override
    public void onFingerUp() {
        if (null != particleTrack && particleTrack.endTime == -1f) {
            particleTrack.endTime = videoView.getCurPlayMs();
        }
        if (coverView != null) {
            // A region with no length, such as from a tap while the play position did not move, is
            // widened to 2% of the timeline so it stays visible.
            if (currentCover.startFraction == currentCover.endFraction) {
                currentCover.endFraction = currentCover.startFraction + 0.02f;
                coverView.invalidate();
            }
        }

        if (null != particleTrack) {
            int type = particleTrack.getType();
            // For track types 1 and 2, the first point's end is moved 100 px right and down from
            // itself, so a tap whose start and end are equal still has an extent.
            if (type == 1 || type == 2) {
                PointF pfs = particleTrack.getTracks().get(0).endPoint;
                PointF pft = new PointF(pfs.x + 100, pfs.y + 100);
                particleTrack.getTracks().get(0).endPoint = pft;
            }
        }
        // Clearing the gesture state stops the progress tasks from extending this region any
        // further.
        removeCallbacks(updateProgressTask);
        particleTrack = null;
        currentCover = null;
    }

    @Override
    public void removeEffect() {
        if (videoView.getMagicFingerManager() != null && videoView.getMagicFingerManager().getTrackCount() > 0 && videoView != null && coverView != null) {
            videoView.undoMagic();
            coverView.undoLastCover();
        }
    }

    @Override
    public void onTipClick() {
        if (null != toolContainer) {
            MagicTipTwo tipTwo = new MagicTipTwo(getContext());
            if (currentMagic instanceof MagicRes) {
                MagicRes mr = (MagicRes) currentMagic;
                Bitmap bitmap;
                if (mr.resType == 0) {
                    bitmap = BitmapLoader.loadFromAssets(getContext().getResources(), mr.tip);
                } else {
                    bitmap = BitmapLoader.loadFromFile(getContext(), mr.tip);
                }
                tipTwo.setResource(bitmap);
            }
            toolContainer.addView(tipTwo);
        }
    }

    @Override
    public void showEffectBar() {
        if (videoView == null) {
            return;
        }

        if (effectSizeBar == null) {
            effectSizeBar = (MagicEffectSizeBar) videoView.findViewById(R.id.effect_size_bar);
            effectSizeBar.setEffectSizeBarListener(this);
        }

        if (null != effectSizeBar) {
            effectSizeBar.setSeekbarScalar(scale);
            if (effectSizeBar.getVisibility() == View.VISIBLE) {
                effectSizeBar.hide();
            } else {
                effectSizeBar.show();
            }
        }
    }

    @Override
    public void onFingerDown(final float x, final float y) {
        if (videoView == null) {
            return;
        }
        // A new track takes the current magic, scale and play position. Its first point starts and
        // ends at the touch location.
        particleTrack = new ParticleTrack(currentMagic);
        particleTrack.setScale(scale);
        particleTrack.startTime = videoView.getCurPlayMs();
        if (!videoView.isPlaying()) {
            videoView.play();
        }
        ParticleTrack.Track track = new ParticleTrack.Track(new PointF(x, y), new PointF(x, y), videoView.getCurPlayMs());
        particleTrack.addTrack(track);
        // A final local is captured because the particleTrack field is set to null on finger up,
        // possibly before the queued event runs.
        final ParticleTrack newTrack = particleTrack;
        // The track is added through the input operator's event queue, and a render is then
        // requested so the effect appears right away.
        videoView.getInputOperator().queueEvent(new Runnable() {
            @Override
            public void run() {
                videoView.addParticleTrack(newTrack);
            }
        });

        videoView.getInputOperator().requestRender();
        currentCover = new ColorCoverView.CoverRegion(getRandomColor());
        // The region starts at the play fraction; for example, 4500 of 9000 ms gives 0.5. Its end
        // equals its start until updateProgressTask moves it.
        currentCover.startFraction = 1.0f * videoView.getCurPlayMs() / videoView.getTotalTimeMs();
        currentCover.endFraction = currentCover.startFraction;
        if (coverView != null) {
            coverView.addCover(currentCover);
            coverView.invalidate();
        }
        post(updateProgressTask);

        if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Every 100 ms this moves the region's end to the current play fraction, but only when that
     * fraction is not before the start, so a playback that loops back cannot give a negative span.
     * It keeps rescheduling itself until removeCallbacks is called.
     */
    private Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float fraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= fraction) {
                    currentCover.endFraction = fraction;
                }
            }
            coverView.invalidate();
            postDelayed(updateProgressTask, 100);
        }
    };

    /**
     * Runs once, posted when playback reaches the end. It sets the region's end to the full
     * timeline when the play position is not before its start.
     */
    private Runnable finishProgressTask = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float fraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= fraction) {
                    currentCover.endFraction = 1f;
                }
            }
            if (null != coverView) {
                coverView.invalidate();
            }
            removeCallbacks(finishProgressTask);
        }
    };

    /**
     * Replaces the view's regions with the saved FINGER regions, adding them in list order. A null
     * list leaves the view empty.
     */
    public void setCoverContainer(CoverManager coverContainer) {
        this.coverContainer = coverContainer;
        if (coverView != null) {
            coverView.clearCovers();
            List<ColorCoverView.CoverRegion> covers = this.coverContainer.getCovers(ToolTimeAdapter.ToolTimeType.FINGER);
            if (null == covers) {
                return;
            }
            Iterator<ColorCoverView.CoverRegion> iter = covers.iterator();
            while (iter.hasNext()) {
                coverView.addCover(iter.next());
            }
        }
    }

    public void setDefaultSeekBallPosition(float position) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(position);
        }
    }

    public void setFullTool(FrameLayout toolContainer) {
        this.toolContainer = toolContainer;
    }

    @Override
    public void onScalarChanged(float s) {
        if (s >= 0 && s <= 1) {
            scale = s;
        }
    }

    /**
     * Wiring happens only when the video view, its input operator and the seek bar all exist. If
     * the view has no manager, it gets the shared MagicFingerManager instance. The first magic
     * button is shown and the second hidden until a MagicRes is selected. The seek bar's segments
     * are built from the input operator over the total length.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView != null && videoView.getInputOperator() != null && seekBar != null) {
            if (videoView.getMagicFingerManager() == null) {
                MagicFingerManager magicFingerManager = MagicFingerManager.getInstance();
                videoView.setMagicFingerManager(magicFingerManager);
            }
            videoView.setPlayTimeListener(this);
            videoView.setOnFingerClickListener(this);
            videoView.setMagicButtonsVisibility(View.VISIBLE, View.GONE);
            videoView.setMagicOpListener(this);
            videoView.setBarCommonCallback(this);

            seekBar.setActionListener(seekListener);
            seekBar.setVisibleListener(this);
            seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()), videoView.getTotalTimeMs());
        }
    }
}
