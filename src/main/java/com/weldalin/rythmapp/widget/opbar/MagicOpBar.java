/*
 * Lets the user paint particle effects onto a playing video with a finger, and records each stroke
 * as a colored span on the timeline. Picking an effect in the horizontal list turns magic on for
 * the video view. A finger-down builds a ParticleTrack, queues it on the input operator and opens
 * a cover region; drags add segments to the track, and finger-up closes both the track and the
 * cover. While a stroke is open, progressTicker stretches its cover to the play position, and
 * onPlayTimeChanged closes any stroke still open near the end. setVideoInfo must run before
 * gestures arrive, because it registers this object on the video view, and setCoverContainer must
 * run before closing, because resetPlayback saves the covers through it.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MagicResAdapter;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.MagicEffectSizeBar;
import com.weldalin.rythmapp.widget.PreViewSeekBar;
import com.weldalin.rythmapp.widget.tips.MagicTipOne;
import com.weldalin.rythmapp.widget.tips.MagicTipTwo;

import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.GPUVideoView;

@Deprecated
public class MagicOpBar extends NormalOpBar implements VideoImageShowView.PlayTimeListener, GPUVideoView.GLViewListener, VideoImageShowView.FingerClickListener, PreViewSeekBar.VisibleListener, MagicEffectSizeBar.SizeChangeListener, VideoImageShowView.MagicOpListener, MagicTipOne.OnTipClickListener {

    /**
     * Timeline strip whose position is a 0..1 fraction of the clip; it drives seeks through
     * seekListener.
     */
    private PreViewSeekBar seekBar;
    private VideoImageShowView videoView;
    /**
     * Per-tool store of cover regions: read in setCoverContainer and written in resetPlayback.
     */
    private CoverManager coverManager;
    private ColorCoverView coverView;
    /**
     * Cover of the stroke in progress, from onFingerDown to onFingerUp; while it is null, both
     * tickers skip the stretch step.
     */
    private ColorCoverView.CoverRegion currentCover;
    /**
     * True when the last stroke had exactly one segment; set in onFingerUp and read by the next
     * onFingerDown.
     */
    private boolean singleTrack;
    /**
     * Track of the stroke in progress, created on finger-down and set to null on finger-up; an
     * endTime of -1 means the track is still open.
     */
    private ParticleTrack particleTrack;
    /**
     * Container the tip overlays are added to; no tip is shown while it is null.
     */
    private FrameLayout fullTool;
    /**
     * Looked up inside the video view on the first showEffectBar call, then cached; hidden on
     * touches, on new strokes and on close.
     */
    private MagicEffectSizeBar effectSizeBar;
    /**
     * Effect chosen last in the list; each new track is built from it.
     */
    private MagicBean magicBean;
    /**
     * Effect size given to new tracks; onScalarChanged accepts only values in 0..1, and picking a
     * MagicRes replaces it with that resource's scale.
     */
    private float scalar = 0.5f;

    /**
     * Maps a seek bar fraction to a play time in the first input. The span is endMs - startMs, or
     * durationMs when that span is zero or negative; for example, start 2000, end 12000 and
     * fraction 0.25 give seekTo(2500). isSeek is passed through as the second argument of seekTo.
     */
    private PreViewSeekBar.ActionListener seekListener = new PreViewSeekBar.ActionListener() {
        @Override
        public void onSeek(float poistion, boolean isSeek) {
            if (videoView == null || videoView.getInputOperator() == null) {
                return;
            }
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();

                }
            }


            InputRes curRes = videoView.getInputOperator().getInputRes(0);
            if (curRes == null) {
                return;
            }


            long duration = curRes.endMs - curRes.startMs;
            if (duration <= 0) {
                duration = curRes.durationMs;
            }
            int time = (int) (duration * poistion);
            if (isSeek) {
                videoView.seekTo(time, true);
            } else {
                videoView.seekTo(time, false);
            }

        }

        @Override
        public void onSeekBegin() {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }

        }
    };
    /**
     * Latch set when play time enters the near-end window and cleared when it leaves it, so the
     * closing step in onPlayTimeChanged runs once per approach to the end.
     */
    boolean nearEnd = false;
    /**
     * While a stroke is open, moves the open cover's end to the current play fraction and redraws,
     * then reposts itself every 100 ms until onFingerUp, onPlayTimeChanged or resetPlayback
     * removes it. For example, 3000 of 12000 ms gives 0.25. The end moves only when the fraction
     * is at or past the cover's start, so a seek back to before the start leaves the end where it
     * was.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float posiotn = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= posiotn) {
                    currentCover.endFraction = posiotn;
                }
            }
            coverView.invalidate();
            postDelayed(progressTicker, 100);
        }
    };
    /**
     * Posted when playback nears its end with a stroke still open. It stretches that cover to the
     * end of the timeline (1) rather than to the play fraction, redraws, and removes any copies of
     * itself still queued.
     */
    private Runnable hideTicker = new Runnable() {
        @Override
        public void run() {
            if (currentCover != null) {
                float posiotn = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
                if (currentCover.startFraction <= posiotn) {
                    currentCover.endFraction = 1f;
                }
            }
            if (coverView!=null){
                coverView.invalidate();
            }
            removeCallbacks(hideTicker);
        }
    };

    /**
     * The base constructor calls initView before this class's field initializers run. initView
     * therefore may only assign fields that have no initializer; seekListener, the tickers and
     * scalar are not yet set while it runs.
     */
    public MagicOpBar(Context context) {
        super(context);
    }

    public MagicOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Detaches the panel from the video view, turns magic off and releases it, then saves the
     * timeline covers for the MAGIC tool before clearing them, so the regions are read while they
     * are still present. The ticker is removed so it stops redrawing. coverManager must already be
     * set by setCoverContainer.
     */
    private void resetPlayback() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        if (seekBar != null) {
            seekBar.recycleBitmaps();
        }

        videoView.setMagicEnabled(false);
        videoView.releaseMagic();

        videoView.setOnFingerClickListener(null);
        coverManager.saveCovers(coverView.getCovers(), ToolAdapter.ToolType.MAGIC, true);
        coverView.clearCovers();
        videoView.setMagicButtonsVisibility(8, 8);
        removeCallbacks(progressTicker);
        if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Shows the first tip once per stored key. The key is marked right after the tip is added;
     * while fullTool is null nothing is marked, so the tip can still appear once a container is
     * set.
     */
    private void showMagicTip() {
        boolean tipShowed = TipPrefs.isShown(getContext(), "tip_key_magic");
        if (!tipShowed && fullTool != null) {
            MagicTipOne tip = new MagicTipOne(getContext());
            tip.setListener(this);
            fullTool.addView(tip);
            TipPrefs.setShown(getContext(), "tip_key_magic");
        }
    }

    /**
     * Cancel and apply run the same teardown, so the covers are saved in both cases.
     */
    @Override
    protected void onLeftClick() {
        resetPlayback();
        dismiss();

    }

    @Override
    protected void onRightClick() {
        resetPlayback();
        dismiss();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_magic_list, this, true);
        seekBar = (PreViewSeekBar) findViewById(R.id.time_bar);


        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The 15 dp gap is converted to pixels for the screen density.
        int space = DensityUtil.dip2px(getContext(), 15);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space, space, space);
        listView.addItemDecoration(decoration);
        MagicResAdapter adapter = new MagicResAdapter(getContext());
        // Selecting an item turns magic on even when the item is null. A MagicRes also copies its
        // own scale into scalar and passes 0, 0 for the buttons; other beans pass 0, 8. The tip
        // check runs on every selection.
        adapter.setOnMagicResSelectedListener(new MagicResAdapter.OnMagicResSelectedListener() {
            @Override
            public void onMagicResSelected(MagicBean resource) {
                videoView.setMagicEnabled(true);
                if (resource != null) {
                    magicBean = resource;
                    if (magicBean instanceof MagicRes) {
                        scalar = ((MagicRes) magicBean).scale;
                        videoView.setMagicButtonsVisibility(0, 0);
                    } else {
                        videoView.setMagicButtonsVisibility(0, 8);
                    }

                    EventTracker.logEvent(getContext(), "Magic", "Magic", magicBean.getMagicName());
                }
                showMagicTip();
            }
        });
        listView.setAdapter(adapter);
        coverView = (ColorCoverView) findViewById(R.id.color_cover);
        initListeners();



    }

    @Override
    protected void onTouchDown() {
        super.onTouchDown();
        if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
            effectSizeBar.hide();
        }
    }

    /**
     * Turns a play time into a 0..1 fraction; for example, 4500 of 9000 gives 0.5. The division is
     * in float, so a zero duration gives a non-finite value, not an exception.
     */
    public void updateSeekBar(int curPositoon, int countDuration) {
        if (seekBar != null) {
            float position = curPositoon / (float) countDuration;
            seekBar.setSeekBarPosition(position);
        }
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.magic);
    }

    @Override
    public void onPlayTimeChanged(final int progress) {
        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }
        final int total = videoView.getInputOperator().getTotalDuration();

        post(new Runnable() {
            @Override
            public void run() {
                updateSeekBar(progress, total);
            }
        });
        // Near end means within 200 of the total; with a total of 10000, that is progress 9800 or
        // more. If a stroke is still open on entering this window, it is closed at the total, the
        // stretch ticker stops and hideTicker extends its cover to the end. nearEnd stops this
        // from repeating until progress drops back below the window, for example after a loop or a
        // seek.
        boolean currentSet = progress + 200 >= total;
        if (!currentSet && nearEnd) {
            nearEnd = false;
        }
        if (currentSet && !nearEnd) {
            // playback is about to end: close the track that is still being drawn
            if (particleTrack != null && particleTrack.endTime == -1) {
                particleTrack.endTime = total;
                removeCallbacks(progressTicker);
                post(hideTicker);
            }

            nearEnd = true;
        }

    }

    @Override
    public void onVisible() {
        if (coverView != null) {
            coverView.invalidate();
        }
    }

    @Override
    public void onFingerDrag(float prePress, float preMoveX, float preMoveY, float preMoveZ) {
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            if (particleTrack != null) {
                particleTrack.addTrack(new ParticleTrack.Track(new PointF(prePress, preMoveX), new PointF(preMoveY, preMoveZ), videoView.getCurPlayMs()));
            }
        }
    }

    @Override
    public void onFingerUp() {
        // endTime may already have been set by onPlayTimeChanged near the end. It is only written
        // while still -1.
        if (particleTrack != null && particleTrack.endTime == -1) {
            particleTrack.endTime = videoView.getCurPlayMs();
        }
        if (coverView != null) {
            // A stroke that took no play time would leave a zero-width cover, so the cover is
            // widened by 0.02 of the timeline to stay visible.
            if (currentCover.startFraction == currentCover.endFraction) {
                currentCover.endFraction += 0.02f;
                coverView.invalidate();
            }
        }
        if (particleTrack.getTrackCount() == 1) {
            // a single touch is nudged so the track has a length to draw
            ParticleTrack.Track track = particleTrack.getTracks().get(0);
            track.endPoint.x += 0.01f;
            track.endPoint.y += 0.01f;
            singleTrack = true;
        } else {
            singleTrack = false;
        }
        // Ends the stroke: the ticker stops and both references are dropped, so later drags and
        // ticks do nothing until the next finger-down.
        removeCallbacks(progressTicker);
        particleTrack = null;
        currentCover = null;
    }

    @Override
    public void removeEffect() {

        if (videoView.getMagicFingerManager() != null && videoView.getMagicFingerManager().getTrackCount() > 0) {
            if (videoView != null && coverView != null) {
                videoView.undoMagic();
                coverView.undoLastCover();
            }
        }

    }

    @Override
    public void onTipClick() {
        if (fullTool != null) {
            MagicTipTwo tip = new MagicTipTwo(getContext());
            if (magicBean != null && magicBean instanceof MagicRes) {
                if (((MagicRes) magicBean).resType == 0) {
                    tip.setResource(BitmapLoader.loadFromAssets(getContext().getResources(), ((MagicRes) magicBean).tip));
                } else {
                    tip.setResource(BitmapLoader.loadFromFile(getContext(), ((MagicRes) magicBean).tip));
                }
            }

            fullTool.addView(tip);
        }
    }

    @Override
    public void onScalarChanged(float scalar) {
        if (scalar >= 0 && scalar <= 1.0f) {
            this.scalar = scalar;
        }
    }

    /**
     * Replaces the covers on screen with those stored for the MAGIC tool, leaving the view empty
     * when none are stored. coverManager is kept even when coverView is null, because
     * resetPlayback needs it.
     */
    public void setCoverContainer(CoverManager coverContainer) {
        this.coverManager = coverContainer;
        if (coverView != null) {
            coverView.clearCovers();
            List<ColorCoverView.CoverRegion> regions = coverContainer.getCovers(ToolAdapter.ToolType.MAGIC);
            if (regions == null) {
                return;
            }
            for (ColorCoverView.CoverRegion region : regions) {
                coverView.addCover(region);
            }
        }

    }

    public void setDefaultSeekBallPosition(float position) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(position);
        }
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    /**
     * Stores the view, installs the shared finger manager if the view has none, and registers this
     * object for play time, finger, magic-op and bar callbacks, then wires the seek bar. If the
     * view, its input operator or seekBar is missing, nothing is registered, though videoView is
     * still stored. Seek bar thumbnails load only when the first input has type 0.
     */
    public void setVideoInfo(VideoImageShowView view) {
        videoView = view;
        if (videoView == null || videoView.getInputOperator() == null || seekBar == null) {
            return;
        }
        if (videoView.getMagicFingerManager() == null) {
            MagicFingerManager fm = MagicFingerManager.getInstance();
            videoView.setMagicFingerManager(fm);

        }
        videoView.setPlayTimeListener(this);
        videoView.setOnFingerClickListener(this);
        videoView.setMagicButtonsVisibility(0, 8);
        videoView.setMagicOpListener(this);
        videoView.setBarCommonCallback(this);
        seekBar.setActionListener(seekListener);
        seekBar.setVisibleListener(this);
        InputRes curRes = videoView.getInputOperator().getInputRes(0);

        if (curRes != null && curRes.type == 0) {
            seekBar.loadVideo(curRes.path, curRes.durationMs);
        }

    }

    @Override
    public void showEffectBar() {
        if (videoView != null) {
            if (effectSizeBar == null) {
                effectSizeBar = (MagicEffectSizeBar) videoView.findViewById(R.id.effect_size_bar);
                effectSizeBar.setEffectSizeBarListener(this);
            }
            if (effectSizeBar != null) {
                effectSizeBar.setSeekbarScalar(scalar);
                if (effectSizeBar.getVisibility() == View.VISIBLE) {
                    effectSizeBar.hide();
                } else {
                    effectSizeBar.show();
                }
            }

        }
    }

    @Override
    public void onFingerDown(float x, float y) {
        if (videoView != null) {

            // Each gesture gets a new track with the selected effect and the current size. startTime
            // is taken before playback is started.
            particleTrack = new ParticleTrack(magicBean);

            particleTrack.setScale(scalar);
            particleTrack.startTime = videoView.getCurPlayMs();
            // Starting playback here lets the stroke move through time while the finger is down;
            // startTime was already taken from the paused position.
            if (!videoView.isPlaying()) {
                videoView.play();
            }
            // The first segment is a zero-length point at the touch position.
            particleTrack.addTrack(new ParticleTrack.Track(new PointF(x, y), new PointF(x, y), videoView.getCurPlayMs()));
            // The runnables get a final copy of the track, because particleTrack is set to null on
            // finger-up, which can happen before the queued event runs.
            final ParticleTrack queuedTrack = particleTrack;
            if (singleTrack) {
                // The runnable uses the track captured when it is queued.
                videoView.getInputOperator().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        videoView.addParticleTrack(queuedTrack);
                    }
                });

            } else {
                videoView.getInputOperator().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        videoView.addParticleTrack(queuedTrack);
                    }
                });
            }
            // Asks for a render after the event is queued, so the new track gets drawn.
            videoView.getInputOperator().requestRender();

            // Opens a zero-width cover in a random palette color at the current play fraction,
            // which progressTicker then widens; for example, 6000 of 24000 ms starts and ends at
            // 0.25.
            currentCover = new ColorCoverView.CoverRegion(getRandomColor());
            float position = (videoView.getCurPlayMs() * 1.0f) / videoView.getTotalTimeMs();
            currentCover.startFraction = position;
            currentCover.endFraction = currentCover.startFraction;
            if (coverView != null) {

                coverView.addCover(currentCover);
                coverView.invalidate();
            }
            // The first tick runs on the next pass of the UI loop, and later ticks every 100 ms.
            post(progressTicker);

            if (effectSizeBar != null && effectSizeBar.getVisibility() == View.VISIBLE) {
                effectSizeBar.hide();
            }
        }

    }
}
