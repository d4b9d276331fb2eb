/*
 * A bottom panel for one video view that sets the view's display aspect ratio, trims its first
 * input with a range seek bar, and rotates or flips that input. setVideoInfo has to be called
 * after construction: it stores the video view, connects the seek bar listener and loads the
 * input's current clip as fractions. Range drags go through onClipChanged into startRatio and
 * endRatio and the time labels, and onRightClick turns those fractions into start and end
 * milliseconds on the input. A ratio pick changes the view's constraints through a ConstraintSet,
 * then posts a follow-up step that runs 100 ms later; cancelPending drops any earlier step first.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.adapter.RatioAdapter;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.PreViewSeekBar;

import org.nordavia.lib.util.DensityUtil;

@Deprecated

public class AspectOpBar extends NormalOpBar implements PreViewSeekBar.ClipListener , View.OnClickListener, RatioAdapter.RatioListener {
    private VideoImageShowView videoView;
    private PreViewSeekBar seekBar;
    private View container;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * The trim start and end as fractions of the input duration, from 0 to 1. onClipChanged keeps
     * them current and onRightClick reads them.
     */
    private float startRatio = 0f;
    private float endRatio = 1.0f;
    /**
     * Delayed steps posted by the ratio methods. Each step clears its own field when it runs, so a
     * field holds only a step that is still waiting, and cancelPending removes all three.
     */
    private Runnable originalRunnable;
    private Runnable fitRunnable;
    private Runnable scaleRunnable;

    public AspectOpBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this bar, so
        // findViewById on the bar finds them.
        LayoutInflater.from(context).inflate(R.layout.widget_aspect_opbar_layout, this, true);
        this.seekBar = findViewById(R.id.start_seek_bar);
        this.container = findViewById(R.id.content_container);
        this.startTimeView = findViewById(R.id.start_time);
        this.endTimeView = findViewById(R.id.end_time);
        View rotate = findViewById(R.id.menu_Rotate);
        View flip = findViewById(R.id.menu_Flip);
        rotate.setOnClickListener(this);
        flip.setOnClickListener(this);
        // The seek bar gets no listener here; setVideoInfo connects it once a video view exists.
        setupRecycler();
        initListeners();
    }

    /**
     * Adds the view to this bar's parent at full size and slides it up from this bar's height into
     * place over 300 ms. If the bar has no parent, the view is never added.
     */
    private void showPanel(View view) {
        if (getParent() != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            ((ViewGroup) getParent()).addView(view, params);
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, getHeight(), 0
            );
            animation.setDuration(300);
            view.startAnimation(animation);
        }
    }

    /**
     * Clears the dimension ratio so only the parent's other constraints size the view, and sets
     * the container to the screen width. After 100 ms it sets fit state 1 and a blur size of at
     * least 1. It does nothing unless the view's direct parent is a ConstraintLayout.
     */
    private void applyOriginalRatio() {
        if (videoView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (!(parent instanceof ConstraintLayout)) {
            return;
        }
        ConstraintLayout constraintLayout =
                (ConstraintLayout) parent;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(videoView.getId(), "");
        constraintSet.applyTo(constraintLayout);
        videoView.setContainerWidthAndHeight(DensityUtil.getScreenWidth(getContext()));
        originalRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    int blurSize = videoView.getBlurSize();
                    // An existing nonzero blur size is kept; only 0 is raised to 1.
                    if (blurSize == 0) {
                        blurSize = 1;
                    }
                    videoView.setBlurSize(blurSize);
                    videoView.setFitState(1);
                }
                originalRunnable = null;
            }
        };
        postDelayed(originalRunnable, 100);
    }

    /**
     * Sets a width:height dimension ratio, so 4 and 3 give the string "4:3", then schedules one of
     * two follow-ups 100 ms later. It does nothing unless the view sits directly in a
     * ConstraintLayout.
     */
    private void applyScale(int width, int height) {
        if (videoView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (!(parent instanceof ConstraintLayout)) {
            return;
        }
        ConstraintLayout constraintLayout =
                (ConstraintLayout) parent;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(videoView.getId(), width + ":" + height);
        constraintSet.applyTo(constraintLayout);
        // Of the ratios that onRatioSelected passes, only 16:9 has width 16, so it alone takes the
        // fit-state path. It schedules nothing if the view is already in fit state 6.
        if (width == 16) {
            if (videoView.getFitState() != 6) {
                fitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.setFitState(6);
                        }
                        fitRunnable = null;
                    }
                };
                postDelayed(fitRunnable, 100);
            }
        } else {
            // Every other ratio passes mode 3, the screen width and the chosen width and height to
            // applyRatio.
            scaleRunnable = new Runnable() {
                @Override
                public void run() {
                    if (videoView != null) {
                        videoView.applyRatio(3, DensityUtil.getScreenWidth(getContext()), width, height);
                    }
                    scaleRunnable = null;
                }
            };
            postDelayed(scaleRunnable, 100);
        }
    }

    /**
     * Truncates to whole seconds and pads minutes and seconds to two digits. 75500 ms gives 75 s,
     * which becomes "01:15". 3723000 ms gives "62:03", because minutes are never split into hours.
     */
    private String formatTime(int durationMs) {
        int totalSeconds = durationMs / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes).append(":");
        if (seconds < 10) {
            sb.append("0").append(seconds);
        } else {
            sb.append(seconds);
        }
        return sb.toString();
    }

    private void setupRecycler() {
        RecyclerView recyclerView = findViewById(R.id.aspect_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false));
        // Spacings of 15, 15 and 30 dp, each converted to pixels for the screen density.
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                DensityUtil.dip2px(getContext(), 15f),
                DensityUtil.dip2px(getContext(), 15f),
                DensityUtil.dip2px(getContext(), 30f)));
        RatioAdapter adapter = new RatioAdapter(getContext());
        adapter.setRatioListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The seek bar calls this as its range moves. It stores the fractions for onRightClick and
     * moves the labels.
     */
    @Override
    public void onClipChanged(float start, float end) {
        this.startRatio = start;
        this.endRatio = end;
        updateTrimLabels(start, end);
    }

    /**
     * Opens a rotate and flip panel over this one that works on the same video view.
     */
    @Override
    public void onCanvasRequested() {
        RotateFlipOpBar bar = new RotateFlipOpBar(getContext());
        bar.setVideoInfo(videoView);
        showPanel(bar);
    }

    /**
     * Cancelling leaves the input untouched, because the trim fractions are written to it only in
     * onRightClick.
     */
    @Override
    protected void onLeftClick() {
        dismiss();
        resetState();
    }

    /**
     * Writes the fractions to the first input as milliseconds: a 20000 ms video trimmed from 0.25
     * to 0.75 gets startMs 5000 and endMs 15000. A clip shorter than one second shows a toast and
     * returns without dismissing. Any other input type skips the trim and just closes.
     */
    @Override
    protected void onRightClick() {
        InputRes res = videoView.getInputOperator().getInputRes(0);
        if (res != null && res.type == 0) {
            long d = res.durationMs;
            long startTime = (long) (d * startRatio);
            long endTime = (long) (d * endRatio);
            // The length test uses the unrounded product, so half of a 1999 ms video (999.5 ms) is
            // refused.
            if (d * (endRatio - startRatio) < 1000.0F) {
                ToastCompat.showToast(getContext(), "The video too short", Toast.LENGTH_SHORT);
                return;
            }
            res.startMs = startTime;
            res.endMs = endTime;
            if (videoView != null) {
                // The position is read from the input operator after the new bounds are set;
                // playback then restarts from there.
                int position = videoView.getInputOperator().getStartTime(res);
                videoView.updateInput(res);
                videoView.seekTo(position, false);
                videoView.play();
            }
        }
        dismiss();
        resetState();
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.title_aspect);
    }

    private void resetState() {

    }

    /**
     * Rotate and flip change only fields on the first input, and the final seek to the current
     * position redraws the frame with them. Playback is paused first. A click on any other view
     * returns before the seek.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_Rotate: {
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputRes inputRes = videoView.getInputOperator().getInputRes(
                        0);
                if (inputRes == null) {
                    return;
                }
                int rotation = inputRes.rotation;
                // Each click adds 90 degrees and wraps the result into 0 to 359, so 270 becomes 0.
                rotation += 90;
                while (rotation < 0) {
                    rotation += 360;
                }
                while (rotation >= 360) {
                    rotation -= 360;
                }
                inputRes.rotation = rotation;
                break;
            }
            case R.id.menu_Flip: {
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputRes inputRes = videoView.getInputOperator().getInputRes(
                        0);
                if (inputRes == null) {
                    return;
                }
                boolean tempFlipH = inputRes.flipHorizontal;
                boolean tempFlipV = inputRes.flipVertical;
                int rotation = inputRes.rotation;
                // Rotation is normalised before the sideways test, and so is its sum with
                // videoRotation.
                while (rotation < 0) {
                    rotation += 360;
                }
                while (rotation >= 360) {
                    rotation -= 360;
                }
                // a sideways picture swaps the axis that is flipped
                if ((rotation + inputRes.orientation) % 360 == 90 || (rotation + inputRes.orientation) % 360 == 270) {
                    tempFlipV = !tempFlipV;
                } else {
                    tempFlipH = !tempFlipH;
                }
                inputRes.flipVertical = tempFlipV;
                inputRes.flipHorizontal = tempFlipH;
                break;
            }
            default:
                return;
        }
        videoView.seekTo(videoView.getCurPlayMs(), false);
    }

    /**
     * The trim, ratio and rotate controls all act through the videoView stored here, so this must
     * run before they are used. For a video input it passes the path and duration to the seek bar
     * and shows the current clip as fractions: startMs 2000 of durationMs 8000 gives 0.25.
     */
    public void setVideoInfo(VideoImageShowView rtVideoView) {
        this.videoView = rtVideoView;
        if (videoView == null) {
            return;
        }
        seekBar.setClipListener(this);
        InputRes res = videoView.getInputOperator().getInputRes(0);
        if (res == null) {
            return;
        }
        if (res.type == 0) {
            seekBar.loadVideo(res.path, res.durationMs);
            float totalDuration = res.durationMs;
            float startProgress = res.startMs / totalDuration;
            float endProgress = res.endMs / totalDuration;
            seekBar.setClipRange(startProgress, endProgress);
        }
    }

    /**
     * Places the start label at its fraction of the container width, and the end label so its
     * right edge sits at its fraction, then keeps the two apart. Example: container 1000, labels
     * 100 wide, fractions 0.2 and 0.25. The start label goes to 200. The end label's 150 is not
     * past 300, so it is pushed to 310.
     */
    private void updateTrimLabels(float startRatio, float endRatio) {
        if (container == null || startTimeView == null || endTimeView == null) {
            return;
        }
        int startDx = (int) (container.getWidth() * startRatio);
        int endDx = (int) (container.getWidth() * endRatio) - endTimeView.getWidth();
        if (startTimeView.getWidth() + startDx >= endTimeView.getX()) {
            startDx = (int) (endTimeView.getX() - startTimeView.getWidth() - 10);
        }
        if (endDx <= startTimeView.getWidth() + startDx) {
            endDx = startTimeView.getWidth() + startDx + 10;
        }
        startTimeView.setX(startDx);
        endTimeView.setX(endDx);
        // The label text comes from the first input's duration and is set only for a video input.
        InputRes res = videoView.getInputOperator().getInputRes(0);
        if (res != null && res.type == 0) {
            long duration = res.durationMs;
            long startTime = (long) (duration * startRatio);
            long endTime = (long) (duration * endRatio);
            startTimeView.setText(formatTime((int) startTime));
            endTimeView.setText(formatTime((int) endTime));
        }
    }

    /**
     * Removes any delayed ratio steps still posted, so that after a quick second pick no older
     * step runs after the new constraints.
     */
    private void cancelPending() {
        removeCallbacks(originalRunnable);
        removeCallbacks(fitRunnable);
        removeCallbacks(scaleRunnable);
    }

    /**
     * Every pick cancels pending steps first. ORIGINAL clears the ratio, and each other value maps
     * to a width and height.
     */
    @Override
    public void onRatioSelected(RatioAdapter.RatioType ratioType) {
        cancelPending();
        switch (ratioType) {
            case ORIGINAL:
                applyOriginalRatio();
                break;
            case SCALE_9_16:
                applyScale(9, 16);
                break;
            case SCALE_1_1:
                applyScale(1, 1);
                break;
            case SCALE_3_4:
                applyScale(3, 4);
                break;
            case SCALE_4_3:
                applyScale(4, 3);
                break;
            case SCALE_16_9:
                applyScale(16, 9);
                break;
            case SCALE_2_1:
                applyScale(2, 1);
                break;
            case SCALE_1_2:
                applyScale(1, 2);
                break;
            case SCALE_5_4:
                applyScale(5, 4);
                break;
            case SCALE_4_5:
                applyScale(4, 5);
                break;
            case SCALE_3_5:
                applyScale(3, 5);
                break;
            case SCALE_5_3:
                applyScale(5, 3);
                break;
        }
    }
}
