/*
 * Trims and reframes a video from a bottom bar. The seek bar reports the chosen range as fractions
 * from 0 to 1. Those fractions are stored, used to place and label the two time labels, and on
 * confirm converted to milliseconds to cut the input operator's segment list before and after the
 * range. The rotate and mirror buttons change the rotation and flip fields of every segment, then
 * re-seek at the current time. Each ratio item changes the video view's ConstraintLayout dimension
 * ratio at once and posts a follow-up on the view 100 ms later; a new pick cancels any follow-up
 * still waiting. setVideoInfo must supply the view before the confirm button is used.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import video.editor.core.operator.InputOperator;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.adapter.RatioAdapter;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import org.nordavia.lib.util.DensityUtil;

/**
 * 剪辑底部操作栏：范围选择（PreViewSeekBar2) + 比例调整
 */
public class ClipEditOpBar extends NormalOpBar implements PreViewSeekBar2.ClipListener, View.OnClickListener, RatioAdapter.RatioListener {

    private PreViewSeekBar2 seekBar;
    /**
     * Set by setVideoInfo and may be null; every handler except onRightClick checks it before use.
     */
    private VideoImageShowView videoView;

    // 范围选择的时间标签
    private View startHandle;
    private TextView startLabel;
    private TextView endLabel;

    // 选中范围（0~1）
    private float startRatio = 0f;
    /**
     * Last fractions reported by the seek bar. The defaults select the whole video, so confirming
     * without dragging keeps every segment, unless the video is under one second.
     */
    private float endRatio = 1f;

    public ClipEditOpBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        // Attaching to this bar lets the findViewById calls below resolve inside the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.aa_widget_opbar_clip, this, true);

        seekBar = findViewById(R.id.opbar_clip_seekbar);
        startHandle = findViewById(R.id.opbar_clip_start_handle);
        startLabel = findViewById(R.id.opbar_clip_start_text);
        endLabel = findViewById(R.id.opbar_clip_duration);

        // Both buttons are handled by onClick, which switches on the view id.
        findViewById(R.id.opbar_clip_rotate).setOnClickListener(this);
        findViewById(R.id.opbar_clip_mirror).setOnClickListener(this);

        initRatioList();
        initListeners();
    }
    private void initRatioList() {
        RecyclerView ratioList = findViewById(R.id.opbar_clip_ratio_list);

        ratioList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The three spacing values are given in dp and converted to pixels for the screen density.
        ratioList.addItemDecoration(new SpaceItemDecoration(
                DensityUtil.dip2px(getContext(), 15f),
                DensityUtil.dip2px(getContext(), 15f),
                DensityUtil.dip2px(getContext(), 30f)));

        RatioAdapter adapter = new RatioAdapter(getContext());
        adapter.setRatioListener(this);
        ratioList.setAdapter(adapter);
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.opbar_clip_title);
    }



    /**
     * The view is stored even when it is null or has no operator, but only a view with an operator
     * registers this bar for range callbacks. Without it, onClipChanged never runs.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;

        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }

        seekBar.setClipListener(this);
        seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()), videoView.getTotalTimeMs());
    }

    @Override
    public void onClipChanged(float startRatio, float endRatio) {

        // Kept for onRightClick, which turns them into cut times.
        this.startRatio = startRatio;
        this.endRatio = endRatio;
        layoutRangeLabels(startRatio, endRatio);
    }

    /**
     * 根据 startHandle 宽度定位 Label
     */
    private void layoutRangeLabels(float startRatio, float endRatio) {
        if (startHandle == null || startLabel == null || endLabel == null) {
            return;
        }

        // Positions scale startHandle's width by each fraction, and the end label is right-aligned
        // at its point. Example: width 1000, fractions 0.2 and 0.9, end label width 80 give 200
        // and 820.
        int handleRange = (int) (startHandle.getWidth() * startRatio);
        int endRange = (int) (startHandle.getWidth() * endRatio) - endLabel.getWidth();

        // If the start label's right edge would reach the end label's current x, the start label
        // is pulled left to leave a 10 px gap. The test uses the old end position, not endRange.
        if (startLabel.getWidth() + handleRange >= endLabel.getX()) {
            handleRange = (int) (endLabel.getX() - startLabel.getWidth() - 10);
        }
        // If the end label would overlap the start label, it is pushed 10 px past the start
        // label's right edge. Example: start label width 100 at 750 and endRange 720 make endRange
        // 860.
        if (endRange <= startLabel.getWidth() + handleRange) {
            endRange = startLabel.getWidth() + handleRange + 10;
        }

        startLabel.setX(handleRange);
        endLabel.setX(endRange);

        // 更新 Label 文字为实际时间
        if (videoView != null) {
            float totalMs = videoView.getTotalTimeMs();
            startLabel.setText(formatTime((int) (totalMs * startRatio)));
            endLabel.setText(formatTime((int) (totalMs * endRatio)));
        }
    }

    /**
     * Milliseconds are truncated to whole seconds and minutes are not capped. Example: 125999
     * gives "02:05" and 3725000 gives "62:05".
     */
    private String formatTime(int ms) {
        int seconds = ms / 1000;
        int mm = seconds / 60;
        int ss = seconds % 60;
        return (mm < 10 ? "0" + mm : mm) + ":" + (ss < 10 ? "0" + ss : ss);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.opbar_clip_rotate:
                if (videoView == null) return;
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputOperator op = videoView.getInputOperator();
                if (op == null) return;
                for (InputRes seg : op.getInputResList()) {
                    if (seg == null) continue;
                    // Each segment turns 90 degrees clockwise and the result is kept in 0 to 359.
                    // Example: 270 becomes 360, then 0.
                    int rotation = seg.rotation + 90;
                    while (rotation < 0) rotation += 360;
                    while (rotation >= 360) rotation -= 360;
                    seg.rotation = rotation;
                }
                break;
            case R.id.opbar_clip_mirror:
                if (videoView == null) return;
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputOperator op2 = videoView.getInputOperator();
                if (op2 == null) return;
                for (InputRes seg : op2.getInputResList()) {
                    if (seg == null) continue;
                    boolean hFlip = seg.flipHorizontal;
                    boolean vFlip = seg.flipVertical;
                    // The rotation is normalised before the orientation is added. Example:
                    // rotation 180 with orientation 90 gives 270, so the vertical flag toggles;
                    // rotation 90 with orientation 90 gives 180, so the horizontal flag toggles.
                    int angle = seg.rotation;
                    while (angle < 0) angle += 360;
                    while (angle >= 360) angle -= 360;

                    // When the segment is shown sideways (exactly 90 or 270), a horizontal mirror
                    // on screen is stored as a vertical flip. The sum is taken modulo 360; any
                    // other value toggles the horizontal flag.
                    int effectiveAngle = (angle + seg.orientation) % 360;
                    if (effectiveAngle == 90 || effectiveAngle == 270) {
                        vFlip = !vFlip;
                    } else {
                        hFlip = !hFlip;
                    }

                    seg.flipHorizontal = hFlip;
                    seg.flipVertical = vFlip;
                }
                break;
            default:
                return;
        }
        // Only the rotate and mirror cases reach this, since default returns. The view is
        // re-sought at its current time after the segment fields change.
        videoView.seekTo(videoView.getCurPlayMs(), false);
    }

    @Override
    public void onRatioSelected(RatioAdapter.RatioType ratioType) {
        // Stops an older ratio's delayed follow-up from running after this newer choice is
        // applied.
        cancelPendingCallbacks();

        switch (ratioType) {
            case ORIGINAL:
                applyOriginalRatio();
                break;
            case SCALE_16_9:
                applyRatio(16, 9);
                break;
            case SCALE_9_16:
                applyRatio(9, 16);
                break;
            case SCALE_1_1:
                applyRatio(1, 1);
                break;
            case SCALE_4_3:
                applyRatio(4, 3);
                break;
            case SCALE_3_4:
                applyRatio(3, 4);
                break;
            case SCALE_5_3:
                applyRatio(5, 3);
                break;
            case SCALE_3_5:
                applyRatio(3, 5);
                break;
            case SCALE_2_1:
                applyRatio(2, 1);
                break;
            case SCALE_1_2:
                applyRatio(1, 2);
                break;
            case SCALE_5_4:
                applyRatio(5, 4);
                break;
            case SCALE_4_5:
                applyRatio(4, 5);
                break;
        }
    }

    /**
     * 应用原始比例：
     * 1. 清除尺寸比例并 setContainerWidthAndHeight 重新布局容器
     * 2. 延迟 100ms 设置模糊并将 fitState 设为 1
     */
    private void applyOriginalRatio() {
        if (videoView == null) return;
        ViewGroup parent = (ViewGroup) videoView.getParent();
        // Dimension ratios are ConstraintLayout constraints, so any other parent leaves the view
        // unchanged.
        if (!(parent instanceof ConstraintLayout)) return;

        ConstraintLayout layout = (ConstraintLayout) parent;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // An empty ratio clears the constraint; the container is then sized from the screen width.
        constraintSet.setDimensionRatio(videoView.getId(), "");
        constraintSet.applyTo(layout);
        videoView.setContainerWidthAndHeight(DensityUtil.getScreenWidth(getContext()));

        // The runnable is kept in a field so cancelPendingCallbacks can remove it; it clears the
        // field itself when it runs.
        postDelayed(pendingBlurRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    int blurSize = videoView.getBlurSize();
                    // The current blur size is kept, except that 0 is raised to 1.
                    if (blurSize == 0) blurSize = 1;
                    videoView.setBlurSize(blurSize);
                    videoView.setFitState(1);
                }
                pendingBlurRunnable = null;
            }
        }, 100);
    }

    /**
     * 应用固定比例：
     * 1. 设置容器的尺寸比例
     * 2. 16:9 延迟 100ms 将 fitState 设为 6
     * 3. 其他比例延迟 100ms 调用 applyRatio
     */
    private void applyRatio(final int widthRatio, final int heightRatio) {
        if (videoView == null) return;
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (!(parent instanceof ConstraintLayout)) return;

        ConstraintLayout layout = (ConstraintLayout) parent;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // Example: widthRatio 9 and heightRatio 16 give "9:16".
        constraintSet.setDimensionRatio(videoView.getId(), widthRatio + ":" + heightRatio);
        constraintSet.applyTo(layout);

        // Among the listed types only 16:9 has width 16. Its follow-up sets fit state 6 and is not
        // posted when the fit state is already 6.
        if (widthRatio == 16) {
            // 16:9：fitState 设为 6
            if (videoView.getFitState() != 6) {
                postDelayed(pendingFitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.setFitState(6);
                        }
                        pendingFitRunnable = null;
                    }
                }, 100);
            }
        } else {
            // 其他比例：调用 applyRatio
            postDelayed(pendingScaleRunnable = new Runnable() {
                @Override
                public void run() {
                    if (videoView != null) {
                        videoView.applyRatio(3, DensityUtil.getScreenWidth(getContext()), widthRatio, heightRatio);
                    }
                    pendingScaleRunnable = null;
                }
            }, 100);
        }
    }

    private Runnable pendingFitRunnable;
    private Runnable pendingScaleRunnable;
    private Runnable pendingBlurRunnable;

    /**
     * Removes whichever of the three delayed follow-ups has not yet run.
     */
    private void cancelPendingCallbacks() {
        removeCallbacks(pendingBlurRunnable);
        removeCallbacks(pendingFitRunnable);
        removeCallbacks(pendingScaleRunnable);

    }

    /**
     * Notified after a trim succeeds in onRightClick, before the view re-seeks.
     */
    private EditStateListener editStateListener;

    public void setOnEditStateChangeListener(EditStateListener listener) {
        this.editStateListener = listener;
    }

    private void onStateReset() {
    }

    interface EditStateListener {
        void onEditStateChanged();
    }

    @Override
    protected void onLeftClick() {
        // Closes the bar without touching the segment list.
        dismiss();
        onStateReset();
    }

    @Override
    protected void onRightClick() {
        InputOperator inputOperator = videoView.getInputOperator();
        int totalTime = videoView.getTotalTimeMs();
        // Fractions become milliseconds by truncation. Example: total 10000 with 0.25 and 0.8
        // gives 2500 and 8000.
        int startVideoTime = (int) (totalTime * startRatio);
        int endVideoTime = (int) (totalTime * endRatio);

        // Ranges shorter than one second are refused with a toast, and the bar stays open.
        if (endVideoTime - startVideoTime < 1000) {
            ToastCompat.showToast(getContext(), "The video too short", Toast.LENGTH_SHORT);
            return;
        }

        int startIndex = inputOperator.indexAtTime(startVideoTime);
        int endIndex = inputOperator.indexAtTime(endVideoTime);

        InputRes startRes = inputOperator.getInputRes(startIndex);
        InputRes endRes = inputOperator.getInputRes(endIndex);

        if (endRes != null) {
            // Segments after endIndex are removed from the last one backwards, so removals never
            // shift the indices still to be visited; their durations are summed.
            int i = inputOperator.getInputResList().size() - 1;
            long deleted = 0;
            while (i > endIndex) {
                InputRes inputRes = inputOperator.getInputRes(i);
                if (inputRes != null) {
                    deleted += inputRes.durationMs;
                    inputOperator.getInputResList().remove(i);
                }
                i--;
            }

            // The amount to cut from the end segment's tail: the total, minus the end point, minus
            // the removed tail. Example: 10000 − 8000 − 1500 = 500 ms.
            long startTime = totalTime - endVideoTime - deleted;
            // For type 0, endMs moves back but never before startMs. For type 1, baseDuration
            // shrinks to no less than 0 and the duration is base plus extra. Other types are left
            // as they are.
            if (endRes.type == 0) {
                endRes.endMs -= startTime;
                long endT = Math.max(endRes.startMs, endRes.endMs);
                endRes.endMs = endT;
                endRes.durationMs = (int) (endRes.endMs - endRes.startMs);
            } else if (endRes.type == 1) {
                endRes.baseDuration = (endRes.baseDuration > startTime) ? (int) (endRes.baseDuration - startTime) : 0;
                endRes.durationMs = endRes.baseDuration + endRes.extraDuration;
            }
        }

        // The tail is trimmed first, so startIndex still points at startRes here. Removing from
        // startIndex−1 down to 0 leaves startRes at index 0.
        if (startRes != null) {
            long deleted = 0;
            int i = startIndex - 1;
            while (i >= 0) {
                InputRes inputRes = inputOperator.getInputRes(i);
                if (inputRes != null) {
                    deleted += inputRes.durationMs;
                    inputOperator.getInputResList().remove(i);
                }
                i--;
            }

            // The offset of the start point inside startRes. Example: start 2500 with 2000 ms of
            // removed segments before it trims 500 ms from its front.
            long startTime = startVideoTime - deleted;
            if (startRes.type == 0) {
                startRes.startMs += startTime;
                // If the shift passes endMs, startMs is reset to 0.
                if (startRes.startMs > startRes.endMs) {
                    startRes.startMs = 0;
                }
                startRes.durationMs = (int) (startRes.endMs - startRes.startMs);
            } else if (startRes.type == 1) {
                startRes.baseDuration = (startRes.baseDuration > startTime) ? (int) (startRes.baseDuration - startTime) : 0;
                startRes.durationMs = startRes.baseDuration + startRes.extraDuration;
            }
        }

        if (videoView != null) {
            // The timeline is recomputed from the edited list before its total duration is read.
            inputOperator.updateTimeline();
            int duration = videoView.getInputOperator().getTotalDuration();
            if (editStateListener != null) {
                editStateListener.onEditStateChanged();
            }
            videoView.seekTo(duration, false);
            videoView.refresh();
        }
        dismiss();
        onStateReset();
    }


    @Override
    public void onCanvasRequested() {
        // The canvas bar receives the same video view and is shown over this one.
        CanvasOpBar canvasOpBar = new CanvasOpBar(getContext());
        canvasOpBar.setVideoInfo(videoView);
        addOverlayView(canvasOpBar);
    }
    private void addOverlayView(View view) {
        // Only runs while attached. The overlay fills the parent and slides up from this bar's
        // height to 0 over 300 ms.
        if (getParent() != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) getParent()).addView(view, params);

            Animation animation = new TranslateAnimation(0, 0, getHeight(), 0);
            animation.setDuration(300);
            view.startAnimation(animation);
        }
    }
}
