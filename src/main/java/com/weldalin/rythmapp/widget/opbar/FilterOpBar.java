/*
 * Lets the user apply filters over time ranges of a video. Each pick builds a FunctionFilter from
 * a blended bitmap, a lookup-table asset or a plain filter type, stamps its start time in
 * milliseconds, adds it to the player, and appends a matching FunctionFilterHelper to the list
 * supplied by setFunctionFilterHelpers. progressUpdater grows a colored cover every 100 ms until
 * the selection clears. At that point the open filter's end time, which is -1 while open, is set
 * to the current play time; reaching within 200 ms of the end closes it at the total duration
 * instead. Covers are restored from and saved to a CoverManager under the FILTER type.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.PlusFilterAdapter;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.PreViewSeekBar;
import com.weldalin.rythmapp.widget.tips.ToolTip;

import java.io.IOException;
import java.util.List;

import app.filter.preset.FilterPresets;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.lut.LutFilter;
import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;
import org.cynefen.lib.filter.gpu.funcfilter.manager.FilterResManager;

/**
 * 滤镜控件
 *
 */
@Deprecated
public class FilterOpBar extends NormalOpBar implements VideoImageShowView.PlayTimeListener, PreViewSeekBar
        .VisibleListener, PlusFilterAdapter.PlusFilterListener, VideoImageShowView.MagicOpListener {

    private VideoImageShowView videoView;
    private PreViewSeekBar seekBar;
    private ColorCoverView coverView;
    private ColorCoverView.CoverRegion selectedCover;
    /**
     * Most recently built filter; it stays referenced after its end is set, so end handling checks
     * that getEndTime() is still -1.
     */
    private FunctionFilter functionFilter;
    /**
     * Twin of functionFilter that receives the same resource type, image name, mix value and start
     * and end milliseconds.
     */
    private FunctionFilterHelper filterHelper;
    /**
     * Supplied from outside; one entry is appended per pick and the last one is removed per undo,
     * in step with the player's filters and the covers.
     */
    List<FunctionFilterHelper> filterHelpers;
    private RecyclerView filterList;
    private PlusFilterAdapter filterAdapter;
    private CoverManager coverContainer;

    private FrameLayout tipContainer;

    public FilterOpBar(Context context) {
        super(context);
    }

    public FilterOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLeftClick() {
        // release runs before dismiss, so covers are saved under FILTER while the view still holds
        // them.
        release();
        dismiss();
    }

    @Override
    protected void onRightClick() {
        release();
        dismiss();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_filter_bar, this, true);
        seekBar = (PreViewSeekBar) findViewById(R.id.filter_seek_bar);
        coverView = (ColorCoverView) findViewById(R.id.filter_time_cover);
        initRecycler();
        initListeners();
        // The shared resource manager is asked for the filter list here as well as in
        // initRecycler, where the result feeds the adapter.
        FilterResManager.getInstance().getFilterResList(context);
    }

    private void initRecycler() {
        filterList = (RecyclerView) findViewById(R.id.filter_list);

        filterList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        int spacing = DensityUtil.dip2px(getContext(), 15f);
        filterList.addItemDecoration(new SpaceItemDecoration(spacing, spacing, spacing));
        // Add and remove animations take 200 ms each.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(200);
        animator.setRemoveDuration(200);
        filterList.setItemAnimator(animator);
        filterAdapter = new PlusFilterAdapter(getContext(), FilterResManager.getInstance().getFilterResList(getContext()));
        filterList.setAdapter(filterAdapter);
        filterAdapter.setListener(this);
    }

    public void setSeekPosition(int curPlayPosition, int totalDuration) {
        if (null != seekBar) {
            // Converts milliseconds to a bar fraction, e.g. 4500 of 9000 gives 0.5.
            seekBar.setSeekBarPosition(curPlayPosition * 1.0f / totalDuration);
        }
    }

    @Override
    public void onPlayTimeChanged(final int position) {
        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }

        if (functionFilter != null) {
            // The active filter gets the current play time on every tick, in milliseconds.
            functionFilter.setCurrentTime(videoView.getCurPlayMs());
        }

        final int totalDuration = videoView.getInputOperator().getTotalDuration();
        post(new Runnable() {
            @Override
            public void run() {
                setSeekPosition(position, totalDuration);
            }
        });

        // Within 200 ms of the end counts as finished, e.g. 8900 + 200 >= 9000 is true for a 9000
        // ms video.
        boolean playEnd = position + 200 >= totalDuration;

        if (!playEnd && effectEnded) {
            effectEnded = false;
        }

        // Unlike the cover, which uses fractions, the filter and its helper are closed at the
        // total duration in milliseconds; the latch is set even when no filter is open.
        if (playEnd) {
            if (!effectEnded) {
                // an end time of -1 means the filter is still open
                if (functionFilter != null && functionFilter.getEndTime() == -1) {
                    functionFilter.setEndTime(totalDuration);
                    filterHelper.setEndTime(totalDuration);

                    removeCallbacks(progressUpdater);
                    post(finishUpdater);
                }
                effectEnded = true;
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        if (null != filterList) {
            // Scrolls to the adapter position one past groupPosition.
            filterList.smoothScrollToPosition(groupPosition + 1);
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
     * playhead only while the playhead is not before the cover's start.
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
     * Runs once per post, setting the open cover's end to 1.0 unless the playhead lies before its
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
        return getContext().getString(R.string.txt_filter);
    }

    @Override
    public void onItemSelected(final PlusFilterRes resource) {
        if (null != videoView && resource != null) {
            // The resource type picks the build path. Type 2 blends an asset bitmap and keeps the
            // integer arg1 as a percent mix on the helper. Type 3 reads a lookup table from the
            // named asset. Any other type builds a plain filter and is recorded as type 1.
            filterHelper = new FunctionFilterHelper(resource.getFilterType());

            if (resource.getResType() == 2) {
                functionFilter = new FunctionFilter(buildBitmapFilter(resource));
                filterHelper.setResType(2);
                if (resource.getArg1() != null && resource.getArg1() instanceof Integer) {
                    filterHelper.setMixValue((int) resource.getArg1());
                }
                filterHelper.setImageName(resource.getImageName());
            } else if (resource.getResType() == 3) {
                functionFilter = new FunctionFilter(buildAssetFilter(resource));
                filterHelper.setResType(3);
                filterHelper.setImageName(resource.getImageName());
            } else {
                functionFilter = new FunctionFilter(getContext(), resource.getFilterType());
                filterHelper.setResType(1);
            }

            filterHelpers.add(filterHelper);
            // The filter and its helper share one start time in milliseconds; the cover's start
            // fraction below is read separately.
            int curPlayMs = videoView.getCurPlayMs();
            functionFilter.setStartTime(curPlayMs);
            filterHelper.setStartTime(curPlayMs);
            videoView.addFunctionFilter(functionFilter);

            // Only the first cover turns on the filter background overlay.
            if (coverView.getCovers().size() == 0) {
                videoView.setFilterBackVisibility(View.VISIBLE);
            }

            if (!videoView.isPlaying()) {
                videoView.play();
            }
            selectedCover = new ColorCoverView.CoverRegion(getRandomColor());
            selectedCover.startFraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
            selectedCover.endFraction = selectedCover.startFraction;
            if (coverView != null) {
                coverView.addCover(selectedCover);
                coverView.invalidate();
            }

            post(progressUpdater);

            EventTracker.logEvent(getContext(), "Magic", "Filter", resource.getName());
        }
    }

    @Override
    public void removeEffect() {
        // Pops the latest filter, cover and helper together, but only while a cover exists.
        if (videoView != null && coverView != null && coverView.getCovers().size() > 0) {
            videoView.removeLastFilter();
            coverView.undoLastCover();
            if (filterHelpers.size() > 0) {
                filterHelpers.remove(filterHelpers.size() - 1);
            }
            if (coverView.getCovers().size() <= 0) {
                videoView.setFilterBackVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegates to the static loader with the resource's image name as the asset path.
     */
    private MatrixUtils buildAssetFilter(PlusFilterRes resource) {
        return loadAssetFilter(getContext(), resource.getImageName());
    }

    /**
     * Returns a LutFilter fed from the named asset stream; if opening the asset throws, it returns
     * a plain MatrixUtils instead, so the result is never null.
     */
    public static MatrixUtils loadAssetFilter(Context context, String assetName) {
        MatrixUtils filterSrc = new MatrixUtils();

        try {
            LutFilter histogramFilter = new LutFilter();
            histogramFilter.setLutStream(context.getResources().getAssets().open(assetName));
            filterSrc = histogramFilter;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filterSrc;
    }

    private MatrixUtils buildBitmapFilter(PlusFilterRes resource) {
        // The loaded bitmap is scaled so that its longer edge becomes 800 px, then copied into a
        // mutable ARGB_8888 bitmap for the two-input filter.
        Bitmap photo = BitmapLoader.loadFromAssets(getContext().getResources(), resource.getImageName());
        if (photo != null) {
            photo = scaleBitmap(photo, 800);
        }
        GPUFilterType type = resource.getFilterType();

        // A missing type or NOFILTER falls back to BLEND_SCREEN.
        if (type == null || type.equals(GPUFilterType.NOFILTER)) {
            type = GPUFilterType.BLEND_SCREEN;
        }

        Object arg1 = resource.getArg1();
        if (photo != null) {
            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
            MatrixUtils filter = buildFilter(getContext(), type, photo);
            // An integer arg1 is a percent, e.g. 75 gives a mix of 0.75.
            if (arg1 instanceof Integer) {
                filter.setMix((Integer) arg1 / 100.0f);
            }
            return filter;
        } else {
            // Returns null when the asset bitmap could not be loaded.
            return null;
        }
    }

    /**
     * Casts the preset to TwoInputFilter. Falls back to a plain MatrixUtils when there is no
     * preset or the bitmap is missing or recycled.
     */
    private MatrixUtils buildFilter(Context context, GPUFilterType type, Bitmap photo) {
        TwoInputFilter filter = (TwoInputFilter) FilterPresets.createFilter(context, type);

        if (filter == null || photo == null || photo.isRecycled()) {
            return new MatrixUtils();
        }

        // The photo becomes the filter's second input.
        filter.setBitmap(photo);
        return filter;
    }


    private Bitmap scaleBitmap(Bitmap raw, int minEdge) {
        int width = raw.getWidth();
        int height = raw.getHeight();
        float scaleW = 1.0f * minEdge / width;
        float scaleH = 1.0f * minEdge / height;
        // The smaller ratio wins, so the longer edge reaches minEdge: 1600x1200 gives 0.5 and
        // 800x600, and 400x300 gives 2.0, which also scales up.
        float scale = scaleW < scaleH ? scaleW : scaleH;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Passing true makes the resize use bilinear filtering.
        Bitmap dst = Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true);
        return dst;
    }

    /**
     * Set once the end handling has run during the current pass to the end; cleared when playback
     * is more than 200 ms from the end.
     */
    boolean effectEnded = false;

    /**
     * 初始化播放器
     */
    public void setVideoInfo(VideoImageShowView showView) {
        // The player is stored even on an early return; listeners are registered only with an
        // input operator and a seek bar present.
        this.videoView = showView;

        if (videoView == null || videoView.getInputOperator() == null || seekBar == null) {
            return;
        }

        videoView.setPlayTimeListener(this);
        videoView.setBarCommonCallback(this);
        seekBar.setActionListener(seekListener);
        seekBar.setVisibleListener(this);

        if (coverView != null && coverView.getCovers().size() > 0) {
            videoView.setFilterBackVisibility(View.VISIBLE);
        }
        InputRes input = videoView.getInputOperator().getInputRes(0);
        // Thumbnails load only for an input of type 0.
        if (input != null && input.type == 0) {
            seekBar.loadVideo(input.path, input.durationMs);
        }
    }

    public void setDefaultSeekBallPosition(float position) {
        if (null != seekBar) {
            seekBar.setSeekBarPosition(position);
        }
    }

    private void release() {
        // Expects setVideoInfo and setCoverContainer to have run, since videoView, coverContainer
        // and coverView are used without checks.
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        videoView.setFilterBackVisibility(View.GONE);
        if (null != seekBar) {
            seekBar.recycleBitmaps();
        }
        coverContainer.saveCovers(coverView.getCovers(), ToolAdapter.ToolType.FILTER, true);
        coverView.clearCovers();
        removeCallbacks(progressUpdater);
    }

    /**
     * Replaces the shown covers with those saved under FILTER; a null list leaves the bar empty.
     */
    public void setCoverContainer(CoverManager container) {
        this.coverContainer = container;
        if (coverView != null) {
            coverView.clearCovers();
            List<ColorCoverView.CoverRegion> regions = coverContainer.getCovers(ToolAdapter.ToolType
                    .FILTER);
            if (regions == null) {
                return;
            }
            for (ColorCoverView.CoverRegion region : regions) {
                coverView.addCover(region);
            }
        }
    }

    /**
     * Must be called before onItemSelected or removeEffect, which use the list without a null
     * check.
     */
    public void setFunctionFilterHelpers(List<FunctionFilterHelper> helpers) {
        this.filterHelpers = helpers;
    }

    @Override
    public void onSelectionCleared() {
        if (coverView != null && selectedCover != null
                && selectedCover.startFraction == selectedCover.endFraction) {
            // The 0.02 is a bar fraction, i.e. 2 percent of the timeline.
            selectedCover.endFraction = selectedCover.startFraction + (0.02f);
            coverView.invalidate();
        }

        if (videoView != null && filterHelper != null) {
            int curPlayMs = videoView.getCurPlayMs();
            // Only a filter still open at -1 is closed, so one already closed at playback end
            // keeps the total duration.
            if (functionFilter != null && functionFilter.getEndTime() == -1) {
                functionFilter.setEndTime(curPlayMs);
                filterHelper.setEndTime(curPlayMs);
            }
        }

        removeCallbacks(progressUpdater);
        selectedCover = null;

    }

    // 首次使用显示指导
    public void setFullTool(FrameLayout layout) {
        this.tipContainer = layout;
        showTip();
    }

    private void showTip() {
        // Shown once per flag: group 0 is expanded first, and the flag is stored only after the
        // tip, padded 91 dp from the left, has been added.
        if (!TipPrefs.isShown(getContext(), "tip_key_filter")) {
            if (tipContainer != null && this.filterAdapter != null) {
                this.filterAdapter.expandGroup(0);
                ToolTip toolTip = new ToolTip(getContext());
                toolTip.setTipsPaddingLeft(DensityUtil.dip2px(getContext(), 91f));
                toolTip.setResource(BitmapLoader.loadFromAssets(getContext().getResources(), "filter/leak/effect_screen_leak_27/img_main_icon.data"));
                tipContainer.addView(toolTip);

                TipPrefs.setShown(getContext(), "tip_key_filter");
            }
        }
    }
}
