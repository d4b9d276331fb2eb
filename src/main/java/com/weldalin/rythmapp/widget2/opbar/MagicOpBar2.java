/*
 * An editing panel that lets the user paint particle effects onto the video with a finger while it
 * plays, and marks each painted span as a colored region on a timeline. Picking an effect in the
 * horizontal list sets the current bean and size. A finger down starts a ParticleTrack, starts
 * playback and opens a cover region; drags append segments, and finger up ends the track and drops
 * the open region. A runnable reposted every 100 ms stretches the open region to the playhead
 * until the finger lifts or playback nears the end. setVideoInfo wires the video view to this
 * panel, and resetView saves the covers to the CoverManager and detaches everything when the panel
 * closes.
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

import video.editor.core.operator.InputOperator;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MagicResAdapter;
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

import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.GPUVideoView;

public class MagicOpBar2 extends NormalOpBar
        implements VideoImageShowView.PlayTimeListener, GPUVideoView.GLViewListener,
        VideoImageShowView.FingerClickListener, PreViewSeekBar2.VisibleListener,
        MagicEffectSizeBar.SizeChangeListener,VideoImageShowView.MagicOpListener, MagicTipOne.OnTipClickListener {

    private VideoImageShowView videoView;
    /**
     * Track of the gesture in progress; null between gestures, so drag and up events outside a
     * gesture add no segments.
     */
    private ParticleTrack particleTrack;
    private MagicBean magicBean;
    private ColorCoverView coverView;
    private FrameLayout fullTool;
    /**
     * Timeline region of the gesture in progress; progressRunnable grows its endFraction and
     * onFingerUp sets it back to null.
     */
    private ColorCoverView.CoverRegion coverItem;
    private PreViewSeekBar2 seekBar;
    private MagicEffectSizeBar effectSizeBar;
    /**
     * Set by onFingerUp to true when the finished gesture held exactly one track segment, and read
     * by onFingerDown before it queues the next track.
     */
    private boolean fingerMoving = false;
    /**
     * Effect size in 0..1, taken from the chosen MagicRes and from the size bar, and applied to
     * each new track in onFingerDown.
     */
    private float scale = 0.5f;
    /**
     * Keeps covers per tool type across panel sessions; it must be set through setCoverContainer
     * before resetView runs, since resetView saves into it.
     */
    private CoverManager coverContainer;

    public MagicOpBar2(Context context) {
        super(context);
    }

    public MagicOpBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicOpBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Undoes what setVideoInfo and the gestures attached: unhooks the listeners, turns magic off
     * and saves the current covers under the MAGIC type before clearing the view, so a later
     * setCoverContainer can restore them. The periodic progress update is cancelled so it stops
     * redrawing the cleared cover view.
     */
    private void resetView() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        if (seekBar != null)
            seekBar.clearBitmaps();
        videoView.setMagicEnabled(false);
        videoView.releaseMagic();
        videoView.setOnFingerClickListener(null);
        coverContainer.saveCovers(coverView.getCovers(), ToolTimeAdapter.ToolTimeType.MAGIC, true);
        coverView.clearCovers();
        videoView.setMagicButtonsVisibility(View.GONE, View.GONE);
        removeCallbacks(progressRunnable);
        if (effectSizeBar != null && effectSizeBar.getVisibility() == VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Shows the first tip only while TipPrefs does not yet record its key, and records the key at
     * once so later selections skip it; nothing is shown until setFullTool has given a container.
     */
    private void showMagicTip() {
        if (!TipPrefs.isShown(getContext(), "tip_key_magic") && fullTool != null) {
            MagicTipOne magicTipOne = new MagicTipOne(getContext());
            magicTipOne.setListener(this);
            fullTool.addView(magicTipOne);
            TipPrefs.setShown(getContext(), "tip_key_magic");
        }
    }

    /**
     * Cancel and confirm run the same teardown, so in both cases resetView saves the painted
     * covers.
     */
    @Override
    protected void onLeftClick() {
        resetView();
        dismiss();
    }

    @Override
    protected void onRightClick() {
        resetView();
        dismiss();
    }

    /**
     * Builds the horizontal effect list. Picking an item enables magic and stores the bean; a
     * MagicRes also sets its own default scale and shows both magic buttons, while other beans
     * show only the first.
     */
    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.op_magic_2, this, true);
        seekBar = (PreViewSeekBar2) findViewById(R.id.magic_seek_bar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.magic_icons);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        int itemSpace = DensityUtil.dip2px(getContext(), 15.0f);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(itemSpace, itemSpace, itemSpace);
        recyclerView.addItemDecoration(spaceItemDecoration);
        MagicResAdapter magicAdapter = new MagicResAdapter(getContext());
        magicAdapter.setOnMagicResSelectedListener(new MagicResAdapter.OnMagicResSelectedListener() {
            @Override
            public void onMagicResSelected(MagicBean bean) {
                // Magic is enabled even when the adapter passes null, and the previously chosen
                // bean is kept.
                videoView.setMagicEnabled(true);
                if (bean != null) {
                    magicBean = bean;
                    if (magicBean instanceof MagicRes) {
                        scale = ((MagicRes) magicBean).scale;
                        videoView.setMagicButtonsVisibility(View.VISIBLE, View.VISIBLE);
                    } else {
                        videoView.setMagicButtonsVisibility(View.VISIBLE, View.GONE);
                    }
                    EventTracker.logEvent(getContext(), "Magic", "Magic", magicBean.getMagicName());
                }
                showMagicTip();
            }
        });
        recyclerView.setAdapter(magicAdapter);

        coverView = (ColorCoverView) findViewById(R.id.cover_view);
        initListeners();
    }

    /**
     * Any touch on the panel also hides an open size bar.
     */
    @Override
    protected void onTouchDown() {
        super.onTouchDown();
        if (effectSizeBar != null && effectSizeBar.getVisibility() == VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Moves the seek ball to the played fraction; for example, 3000 of 12000 ms gives 0.25.
     */
    public void updateSeekBar(int curTimeMs, int totalTimeMs) {
        if (seekBar != null) seekBar.setSeekBarPosition((float) curTimeMs / totalTimeMs);
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.magic);
    }

    /**
     * Receives the current play position. The seek bar update is posted to the UI thread, and the
     * end check below notices when playback crosses into the last 200 ms, so that an unfinished
     * track and its cover are closed once per approach to the end.
     */
    @Override
    public void onPlayTimeChanged(final int playMs) {
        if (videoView != null) {
            InputOperator inputOperator = videoView.getInputOperator();
            if (inputOperator == null)
                return;
            final int totalTimeMs = inputOperator.getTotalDuration();
            post(new Runnable() {
                @Override
                public void run() {
                    updateSeekBar(playMs, totalTimeMs);
                }
            });
            // playback is within 200 ms of the end
            boolean nearEndPlay = playMs + 200 >= totalTimeMs;
            // Leaving the end window, for example by seeking back, re-arms the check.
            if (!nearEndPlay && nearEnd)
                nearEnd = false;
            if (nearEndPlay && !nearEnd) {
                // close a still open track at the end of the video
                if (particleTrack != null && particleTrack.endTime == -1) {
                    // Example: with a 10000 ms video, playMs 9850 triggers this; the track gets
                    // endTime 10000, the updater stops, and finishCoverRunnable snaps the open
                    // region to the end of the bar.
                    particleTrack.endTime = totalTimeMs;
                    removeCallbacks(progressRunnable);
                    post(finishCoverRunnable);
                }
                nearEnd = true;
            }
        }
    }

    /**
     * Redraws the covers once the GL view reports that it is ready.
     */
    @Override
    public void onReady() {
        if (coverView != null)
            coverView.invalidate();
    }

    /**
     * Each drag event appends a segment from the start point to the current point, stamped with
     * the current play time; playback is resumed if it had stopped, as onFingerDown also does.
     */
    @Override
    public void onFingerDrag(float startX, float startY, float x, float y) {
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            if (particleTrack != null) {
                particleTrack.addTrack(new ParticleTrack.Track(new PointF(startX, startY), new PointF(x, y),
                        videoView.getCurPlayMs()));
            }
        }
    }

    /**
     * Ends the gesture. The track's end time is taken from the playhead unless the end-of-video
     * check has already set it, and a region that never grew gets a minimum width of 0.02 of the
     * timeline so that it stays visible.
     */
    @Override
    public void onFingerUp() {
        if (particleTrack != null && particleTrack.endTime == -1)
            particleTrack.endTime = videoView.getCurPlayMs();
        if (coverView != null) {
            // Example: a tap at fraction 0.40 with no playback progress leaves 0.40..0.40, which
            // is widened to 0.40..0.42.
            if (coverItem.startFraction == coverItem.endFraction) {
                coverItem.endFraction += 0.02f;
                coverView.invalidate();
            }
        }

        // a single tap gets a slightly shifted end point
        if (particleTrack != null && particleTrack.getTrackCount() == 1) {
            PointF point = particleTrack.getTracks().get(0).endPoint;
            point.x += 0.01f;
            point.y += 0.01f;
            fingerMoving = true;
        } else
            fingerMoving = false;
        // Stopping the 100 ms updater and dropping both references keeps later drags and progress
        // ticks away from this gesture's data.
        removeCallbacks(progressRunnable);
        particleTrack = null;
        coverItem = null;
    }

    /**
     * Undoes the last gesture by removing the newest track from the video view and the newest
     * cover, so the timeline matches; it does this only when the finger manager holds at least one
     * track.
     */
    @Override
    public void removeEffect() {
        if (videoView.getMagicFingerManager() != null && videoView.getMagicFingerManager().getTrackCount() > 0) {
            if (videoView != null && coverView != null) {
                videoView.undoMagic();
                coverView.undoLastCover();
            }
        }
    }

    /**
     * Opens the second tip over the full-tool container. For a MagicRes its image is loaded from
     * assets when resType is 0 and from a file path otherwise.
     */
    @Override
    public void onTipClick() {
        if (fullTool == null)
            return;
        MagicTipTwo magicTipTwo = new MagicTipTwo(getContext());
        if (magicBean instanceof MagicRes) {
            Bitmap bitmap;
            if (((MagicRes) magicBean).resType == 0)
                bitmap = BitmapLoader.loadFromAssets(getContext().getResources(), ((MagicRes) magicBean).tip);
            else
                bitmap = BitmapLoader.loadFromFile(getContext(), ((MagicRes) magicBean).tip);
            magicTipTwo.setResource(bitmap);
        }
        fullTool.addView(magicTipTwo);
    }

    /**
     * Values from the size bar outside 0..1 are ignored; an accepted value applies only to tracks
     * started afterwards.
     */
    @Override
    public void onScalarChanged(float progress) {
        if (progress >= 0 && progress <= 1.0f)
            scale = progress;
    }

    /**
     * Restores the covers that an earlier resetView saved for the MAGIC tool, replacing whatever
     * the cover view showed; a null list leaves the view empty.
     */
    public void setCoverContainer(CoverManager container) {
        this.coverContainer = container;
        if (coverView != null) {
            coverView.clearCovers();
            List<ColorCoverView.CoverRegion> covers = coverContainer.getCovers(ToolTimeAdapter.ToolTimeType.MAGIC);
            if (covers == null)
                return;
            for (ColorCoverView.CoverRegion cover : covers) {
                coverView.addCover(cover);
            }
        }
    }

    /**
     * True while playback is inside the end window, so the end handling in onPlayTimeChanged runs
     * once per entry into it.
     */
    private boolean nearEnd = false;

    /**
     * Reposts itself every 100 ms from onFingerDown until it is removed, pulling the open region's
     * end to the playhead; the end never moves before the start. Example: with start 0.30 and a
     * 20000 ms video, a playhead at 8000 ms gives 0.40.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (coverItem != null) {
                float endFraction = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
                if (coverItem.startFraction <= endFraction) {
                    coverItem.endFraction = endFraction;
                }
            }
            coverView.invalidate();
            postDelayed(progressRunnable, 100);
        }
    };

    /**
     * Posted once near the end of the video. If the playhead is not before the region start, the
     * open region is snapped to 1.0 instead of the exact playhead fraction.
     */
    private Runnable finishCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (coverItem != null) {
                float endFraction = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
                if (coverItem.startFraction <= endFraction) {
                    coverItem.endFraction = 1f;
                }
            }
            if (coverView != null)
                coverView.invalidate();
            // Also drops any further queued copy of this runnable.
            removeCallbacks(finishCoverRunnable);
        }
    };

    /**
     * Places the seek ball at a fraction before playback reports any time.
     */
    public void setDefaultSeekBallPosition(float position) {
        if (seekBar != null)
            seekBar.setSeekBarPosition(position);
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    /**
     * Must run after initView so that seekBar exists. It stores the view, creates the finger
     * manager from getInstance on first use, registers this panel for play time, finger, magic and
     * common bar callbacks, then fills the seek bar with segments built from the input operator.
     * With no operator only the reference is stored and nothing is wired.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView == null || videoView.getInputOperator() == null)
            return;
        if (seekBar == null)
            return;
        if (videoView.getMagicFingerManager() == null) {
            MagicFingerManager magicFingerManager = MagicFingerManager.getInstance();
            videoView.setMagicFingerManager(magicFingerManager);
        }
        videoView.setPlayTimeListener(this);
        videoView.setOnFingerClickListener(this);
        videoView.setMagicButtonsVisibility(View.VISIBLE, View.GONE);
        videoView.setMagicOpListener(this);
        videoView.setBarCommonCallback(this);
        seekBar.setActionListener(seekBarListener);
        seekBar.setVisibleListener(this);
        seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()),
                videoView.getTotalTimeMs());
    }

    /**
     * Toggles the size bar, which lives in the video view's layout and is looked up only once; it
     * is given the current scale each time so that it shows the value of the chosen effect.
     */
    @Override
    public void showEffectBar() {
        if (videoView != null) {
            if (effectSizeBar == null) {
                effectSizeBar = (MagicEffectSizeBar) videoView.findViewById(R.id.effect_size_bar);
                effectSizeBar.setEffectSizeBarListener(this);
            }
            if (effectSizeBar != null) {
                effectSizeBar.setSeekbarScalar(scale);
                if (effectSizeBar.getVisibility() == VISIBLE)
                    effectSizeBar.hide();
                else
                    effectSizeBar.show();
            }
        }
    }

    /**
     * A seek pauses playback and jumps to the fraction times the total duration, passing the
     * fromUser flag on to seekTo; for example, 0.5 of 8000 ms gives 4000.
     */
    private PreViewSeekBar2.ActionListener seekBarListener = new PreViewSeekBar2.ActionListener() {
        @Override
        public void onSeek(float fraction, boolean fromUser) {
            if (videoView == null || videoView.getInputOperator() == null)
                return;
            if (videoView == null)
                return;
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            long totalTime = videoView.getTotalTimeMs();
            if (fromUser)
                videoView.seekTo((int) (fraction * totalTime), true);
            else
                videoView.seekTo((int) (fraction * totalTime), false);
        }

        @Override
        public void onSeekStart() {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    };

    /**
     * Starts a gesture: a new track for the chosen bean and scale, stamped with the current play
     * time and seeded with a zero-length segment at the touch point, is handed to the video view.
     */
    @Override
    public void onFingerDown(float x, float y) {
        if (videoView == null)
            return;
        particleTrack = new ParticleTrack(magicBean);
        particleTrack.setScale(scale);
        particleTrack.startTime = videoView.getCurPlayMs();
        if (!videoView.isPlaying()) {
            videoView.play();
        }
        particleTrack.addTrack(new ParticleTrack.Track(new PointF(x, y), new PointF(x, y),
                videoView.getCurPlayMs()));
        final ParticleTrack newTrack = particleTrack;
        if (fingerMoving) {
            // The track is added inside a queued event of the input operator, not directly, and a
            // render is then requested so that it appears.
            videoView.getInputOperator().queueEvent(new Runnable() {
                @Override
                public void run() {
                    videoView.addParticleTrack(newTrack);
                }
            });
        } else {
            videoView.getInputOperator().queueEvent(new Runnable() {
                @Override
                public void run() {
                    videoView.addParticleTrack(newTrack);
                }
            });
        }
        videoView.getInputOperator().requestRender();
        // A new region in a random color starts and ends at the current fraction, for example 2500
        // of 10000 ms gives 0.25; it then grows through the progressRunnable posted below.
        coverItem = new ColorCoverView.CoverRegion(getRandomColor());
        coverItem.startFraction = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
        coverItem.endFraction = coverItem.startFraction;
        if (coverView != null) {
            coverView.addCover(coverItem);
            coverView.invalidate();
        }
        post(progressRunnable);
        if (effectSizeBar != null && effectSizeBar.getVisibility() == VISIBLE) {
            effectSizeBar.hide();
        }
    }
}
