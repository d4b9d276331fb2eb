/*
 * Filter-editing bar that lets the user lay time-ranged filters over a video while it plays.
 * Choosing an item in the horizontal list builds a FunctionFilter that starts at the current play
 * position, adds it to the video view, starts playback and adds a colored cover region that a 100
 * ms runnable stretches toward the play position. Clearing the selection, or reaching the last 200
 * ms, closes that filter's time range. Each selection appends one filter, one cover and one
 * helper, and removeEffect takes the last of each back. The host must call
 * setFunctionFilterHelpers before any selection, and setVideoInfo and setCoverContainer before the
 * bar is closed, since closing saves the covers under the FILTER type.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.PlusFilterAdapter;
import com.weldalin.rythmapp.adapter.ToolTimeAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.TipPrefs;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.tips.ToolTip;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import java.io.IOException;
import java.util.List;

import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.lut.LutFilter;
import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.util.DensityUtil;
import app.filter.preset.FilterPresets;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;
import org.cynefen.lib.filter.gpu.funcfilter.manager.FilterResManager;

/**
 * The bar registers itself as the video view's play-time listener and bar callback, the seek bar's
 * visibility listener and the adapter's listener, so the callbacks below arrive from those
 * objects.
 */
public class FilterOpBar2 extends NormalOpBar implements VideoImageShowView.PlayTimeListener,
        PreViewSeekBar2.VisibleListener, PlusFilterAdapter.PlusFilterListener, VideoImageShowView.MagicOpListener {
    private PlusFilterAdapter filterAdapter;
    /**
     * Filter created by the most recent selection; its end time stays -1 until onSelectionCleared
     * or the near-end branch of onPlayTimeChanged sets it.
     */
    private FunctionFilter filterWrapper;
    /**
     * Caller-owned list set by setFunctionFilterHelpers; onItemSelected appends to it and
     * removeEffect drops its last entry, so it must be set before the first selection.
     */
    List<FunctionFilterHelper> filterHelpers;
    /**
     * Helper matching filterWrapper; it records the same resource type, image name, mix, and start
     * and end times.
     */
    private org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper filterHelper;
    /**
     * Cover region being grown for the open filter; null when no selection is active, so the
     * runnables then only redraw.
     */
    private ColorCoverView.CoverRegion currentCover;
    private RecyclerView recyclerView;
    private PreViewSeekBar2 seekBar;
    /**
     * Drives playback from the seek bar: both callbacks pause a playing video first, and onSeek
     * maps the 0..1 progress onto the total time, e.g. progress 0.25 of 8000 ms seeks to 2000 ms,
     * passing isChanged through as seekTo's flag.
     */
    private PreViewSeekBar2.ActionListener seekListener = new PreViewSeekBar2.ActionListener() {
        @Override
        public void onSeek(float progress, boolean isChanged) {
            if (!(FilterOpBar2.this.videoView == null || FilterOpBar2.this.videoView.getInputOperator() == null || FilterOpBar2.this.videoView == null)) {
                if (FilterOpBar2.this.videoView.isPlaying()) {
                    FilterOpBar2.this.videoView.pause();
                }
                long totalMs = FilterOpBar2.this.videoView.getTotalTimeMs();
                if (isChanged) {
                    FilterOpBar2.this.videoView.seekTo((int) (((float) totalMs) * progress), true);
                } else {
                    FilterOpBar2.this.videoView.seekTo((int) (((float) totalMs) * progress), false);
                }
            }
        }

        @Override
        public void onSeekStart() {
            if (FilterOpBar2.this.videoView != null && FilterOpBar2.this.videoView.isPlaying()) {
                FilterOpBar2.this.videoView.pause();
            }
        }
    };
    private CoverManager coverContainer;
    private ColorCoverView coverView;
    private com.cynefen.videoeditor.widget.VideoImageShowView videoView;
    private FrameLayout toolContainer;
    // Stretches the current cover to the play position every 100 ms.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            float fraction;
            if (FilterOpBar2.this.currentCover != null) {
                // Fraction of the clip played, e.g. 3000 ms of 12000 ms gives 0.25.
                fraction = ((float) FilterOpBar2.this.videoView.getCurPlayMs()) * 1.0f / ((float) FilterOpBar2.this.videoView.getTotalTimeMs());
                // The end only moves while the play position is at or past the cover's start, so
                // seeking back before the start leaves the region as it is.
                if (FilterOpBar2.this.currentCover.startFraction <= fraction) {
                    FilterOpBar2.this.currentCover.endFraction = fraction;
                }
            }
            FilterOpBar2.this.coverView.invalidate();
            // The updater reposts itself until onSelectionCleared, resetFilterBar or the near-end
            // handling removes it.
            FilterOpBar2.this.postDelayed(this, 100);
        }
    };
    // Runs once the playback reaches the end: the current cover then lasts to the end.
    private Runnable progressFinisher = new Runnable() {
        @Override
        public void run() {
            float fraction;
            if (FilterOpBar2.this.currentCover != null) {
                fraction = ((float) FilterOpBar2.this.videoView.getCurPlayMs()) * 1.0f / ((float) FilterOpBar2.this.videoView.getTotalTimeMs());
                // Unlike the updater, this pins the end to 1.0 rather than the measured fraction,
                // as long as playback is not before the cover's start.
                if (FilterOpBar2.this.currentCover.startFraction <= fraction) {
                    FilterOpBar2.this.currentCover.endFraction = 1.0f;
                }
            }
            if (FilterOpBar2.this.coverView != null) {
                FilterOpBar2.this.coverView.invalidate();
            }
            // Drops any further queued run of this finisher.
            FilterOpBar2 filterOpBar2 = FilterOpBar2.this;
            filterOpBar2.removeCallbacks(filterOpBar2.progressFinisher);
        }
    };

    public FilterOpBar2(Context context) {
        super(context);
    }

    public FilterOpBar2(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FilterOpBar2(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Builds a LUT filter from an asset stream; if the asset cannot be opened, the plain
     * MatrixUtils created first is returned, so the caller gets a non-null filter either way.
     */
    public static MatrixUtils loadAssetFilter(Context context, String name) {
        MatrixUtils loader = new MatrixUtils();
        try {
            LutFilter filter = new LutFilter();
            filter.setLutStream(context.getResources().getAssets().open(name));
            return filter;
        } catch (IOException e) {
            e.printStackTrace();
            return loader;
        }
    }

    /**
     * Used for resource type 3 items, whose image name is opened as the LUT asset.
     */
    private MatrixUtils loadAssetResFilter(PlusFilterRes item) {
        return loadAssetFilter(getContext(), item.getImageName());
    }

    /**
     * Used for resource type 2 items: the asset image becomes the mask of a two-input blend
     * filter. Returns null when the image can't be loaded.
     */
    private MatrixUtils createBitmapFilter(PlusFilterRes item) {
        Bitmap bitmap = BitmapLoader.loadFromAssets(getContext().getResources(), item.getImageName());
        if (bitmap != null) {
            bitmap = scaleBitmap(bitmap, 800);
        }
        GPUFilterType type = item.getFilterType();
        // A missing or NOFILTER type falls back to BLEND_SCREEN, so a bitmap item always gets a
        // blend mode.
        if (type == null || type.equals(GPUFilterType.NOFILTER)) {
            type = GPUFilterType.BLEND_SCREEN;
        }
        // arg1 holds the intensity as a percentage when it is an Integer; any other value leaves
        // the filter's default mix.
        Integer intensity = item.getArg1() instanceof Integer ? (Integer) item.getArg1() : null;
        if (bitmap != null) {
            // The scaled bitmap is copied into a mutable ARGB_8888 bitmap before it is handed to
            // the filter.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            MatrixUtils loader = buildBitmapFilter(getContext(), type, bitmap);
            if (intensity != null) {
                // Percent to 0..1 mix, e.g. 75 becomes 0.75.
                loader.setMix(((float) intensity.intValue()) / 100.0f);
            }
            return loader;
        }
        return null;
    }

    private MatrixUtils buildBitmapFilter(Context context, GPUFilterType type, Bitmap mask) {
        // The preset for this type must be a TwoInputFilter. If no preset exists or the mask is
        // unusable, a plain MatrixUtils is returned instead.
        TwoInputFilter filter = (TwoInputFilter) FilterPresets.createFilter(context, type);
        if (filter == null || mask == null || mask.isRecycled()) {
            return new MatrixUtils();
        }
        filter.setBitmap(mask);
        return filter;
    }

    /**
     * Sets up a horizontal list (orientation 0) with 15 dp spacing and 200 ms add and remove
     * animations; the adapter reports selections back to this bar.
     */
    private void initRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        int space = DensityUtil.dip2px(getContext(), 15.0f);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(space, space, space));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        this.recyclerView.setItemAnimator(itemAnimator);
        this.filterAdapter = new PlusFilterAdapter(getContext(), FilterResManager.getInstance().getFilterResList(getContext()));
        this.recyclerView.setAdapter(this.filterAdapter);
        this.filterAdapter.setListener(this);
    }

    /** Scales the bitmap so that its larger side fits maxSide. */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        // The smaller of the two ratios is used, so the larger side lands on maxSide and the
        // aspect ratio is kept, e.g. 1600x1200 with 800 gives ratios 0.5 and 0.667, so 0.5 and an
        // 800x600 result; a smaller source is scaled up the same way.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float side = maxSide;
        float scale = side / width;
        float heightScale = side / height;
        if (!(scale < heightScale)) {
            scale = heightScale;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    @Override
    protected String getTile() {
        return getContext().getString(R.string.edit_bar_menu_filter);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.edit_bar_filter_layout, this, true);
        this.seekBar = (PreViewSeekBar2) findViewById(R.id.seek_bar);
        this.coverView = (ColorCoverView) findViewById(R.id.cover_view);
        initRecyclerView();
        initListeners();
        FilterResManager.getInstance().getFilterResList(context);
    }

    @Override
    protected void onRightClick() {
        // Both side buttons reset the bar the same way, so covers are saved before dismissal
        // whichever is pressed.
        resetFilterBar();
        dismiss();
    }

    @Override
    protected void onLeftClick() {
        resetFilterBar();
        dismiss();
    }

    private void resetFilterBar() {
        // Detaches this bar from the video view and passes 8 for the filter back, the value
        // removeEffect also uses when no cover is left.
        this.videoView.setPlayTimeListener(null);
        this.videoView.setBarCommonCallback(null);
        this.videoView.setFilterBackVisibility(8);
        if (this.seekBar != null) {
            this.seekBar.clearBitmaps();
        }
        // saveCovers runs before clearCovers so the drawn regions are stored under FILTER before
        // the view is emptied. This method needs videoView and coverContainer to be set.
        this.coverContainer.saveCovers(this.coverView.getCovers(), ToolTimeAdapter.ToolTimeType.FILTER, true);
        this.coverView.clearCovers();
        // Stops the cover updater so it no longer redraws the cleared view.
        removeCallbacks(this.progressUpdater);
    }

    @Override
    public void onPlayTimeChanged(int timeMs) {
        int totalTimeMs;
        if (this.videoView != null && this.videoView.getInputOperator() != null) {
            if (this.filterWrapper != null) {
                this.filterWrapper.setCurrentTime(this.videoView.getCurPlayMs());
            }
            totalTimeMs = this.videoView.getInputOperator().getTotalDuration();
            // post runs the seek bar update on the view's UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    FilterOpBar2.this.setSeekPosition(timeMs, totalTimeMs);
                }
            });
            // Near end means within 200 ms of the total, e.g. total 10000 ms and timeMs 9850 give
            // 10050 >= 10000.
            boolean isNearEnd = timeMs + 200 >= totalTimeMs;
            // Leaving the last 200 ms, e.g. after a seek back, re-arms the near-end handling.
            if (!isNearEnd && this.nearEnd) {
                this.nearEnd = false;
            }
            // The nearEnd flag makes this branch run once per approach to the end rather than on
            // every tick.
            if (isNearEnd && !this.nearEnd) {
                // Only a filter still open (end time -1) is closed at the total duration; the
                // updater stops and the finisher stretches the cover to the end.
                if (this.filterWrapper != null && this.filterWrapper.getEndTime() == -1) {
                    this.filterWrapper.setEndTime(totalTimeMs);
                    this.filterHelper.setEndTime(totalTimeMs);
                    removeCallbacks(this.progressUpdater);
                    post(this.progressFinisher);
                }
                this.nearEnd = true;
            }
        }
    }

    /**
     * True from the first near-end tick until playback moves back out of the last 200 ms.
     */
    boolean nearEnd = false;

    /**
     * Seek bar position as a fraction, e.g. 2500 of 10000 ms gives 0.25.
     */
    public void setSeekPosition(int mediaPostion, int duration) {
        if (this.seekBar != null) {
            this.seekBar.setSeekBarPosition(((float) mediaPostion) / ((float) duration));
        }
    }

    @Override
    public void onGroupExpanded(int position) {
        if (this.recyclerView != null) {
            // Scrolls to the entry one past the expanded position.
            this.recyclerView.smoothScrollToPosition(position + 1);
        }
    }

    @Override
    public void onReady() {
        if (this.coverView != null) {
            this.coverView.invalidate();
        }
    }

    @Override
    public void removeEffect() {
        // Undoes the newest selection by removing the last filter on the video, the last cover and
        // the last helper; nothing happens while no cover exists.
        if (this.videoView != null && this.coverView != null && this.coverView.getCovers().size() > 0) {
            this.videoView.removeLastFilter();
            this.coverView.undoLastCover();
            if (this.filterHelpers.size() > 0) {
                this.filterHelpers.remove(this.filterHelpers.size() - 1);
            }
            // The filter back gets 8 once the last cover is gone, the counterpart of the 0 passed
            // when the first cover is added.
            if (this.coverView.getCovers().size() <= 0) {
                this.videoView.setFilterBackVisibility(8);
            }
        }
    }

    public void setFullTool(FrameLayout toolContainer) {
        this.toolContainer = toolContainer;
        showFilterTip();
    }

    private void showFilterTip() {
        // The tip appears only while its preference key is unset and both the tool container and
        // adapter exist; it expands the first group and is marked shown right after being added,
        // so it is shown at most once.
        if (!TipPrefs.isShown(getContext(), "tip_key_filter") && this.toolContainer != null && this.filterAdapter != null) {
            this.filterAdapter.expandGroup(0);
            ToolTip tip = new ToolTip(getContext());
            tip.setTipsPaddingLeft(DensityUtil.dip2px(getContext(), 91.0f));
            tip.setResource(BitmapLoader.loadFromAssets(getContext().getResources(), "filter/leak/effect_screen_leak_27/img_main_icon.data"));
            this.toolContainer.addView(tip);
            TipPrefs.setShown(getContext(), "tip_key_filter");
        }
    }

    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        // Listeners and seek bar segments are set only when the view has an input operator and the
        // seek bar exists; otherwise the view is stored but not wired.
        if (videoView != null && videoView.getInputOperator() != null && this.seekBar != null) {
            videoView.setPlayTimeListener(this);
            videoView.setBarCommonCallback(this);
            this.seekBar.setActionListener(this.seekListener);
            this.seekBar.setVisibleListener(this);
            // Covers restored by setCoverContainer make the filter back visible again.
            if (this.coverView != null && this.coverView.getCovers().size() > 0) {
                videoView.setFilterBackVisibility(0);
            }
            this.seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()), videoView.getTotalTimeMs());
        }
    }

    @Override
    public void onItemSelected(PlusFilterRes item) {
        // Each selection opens a new filter at the current play position; the item's resource type
        // decides how the filter is built.
        if (this.videoView != null && item != null) {
            this.filterHelper = new FunctionFilterHelper(item.getFilterType());
            // Type 2: a bitmap blend filter, with the mix percentage and image name copied into
            // the helper.
            if (item.getResType() == 2) {
                this.filterWrapper = new FunctionFilter(createBitmapFilter(item));
                this.filterHelper.setResType(2);
                if (item.getArg1() != null && item.getArg1() instanceof Integer) {
                    this.filterHelper.setMixValue((Integer) item.getArg1());
                }
                this.filterHelper.setImageName(item.getImageName());
            } else if (item.getResType() != 3) {
                this.filterWrapper = new FunctionFilter(getContext(), item.getFilterType());
                this.filterHelper.setResType(1);
            } else {
                // Type 3: a LUT loaded from the item's asset.
                this.filterWrapper = new FunctionFilter(loadAssetResFilter(item));
                this.filterHelper.setResType(3);
                this.filterHelper.setImageName(item.getImageName());
            }
            this.filterHelpers.add(this.filterHelper);
            int ms = this.videoView.getCurPlayMs();
            // Filter and helper share the same start time; their end time is set later by
            // onSelectionCleared or the near-end branch.
            this.filterWrapper.setStartTime(ms);
            this.filterHelper.setStartTime(ms);
            this.videoView.addFunctionFilter(this.filterWrapper);
            // The filter back is shown with the first cover only.
            if (this.coverView.getCovers().size() == 0) {
                this.videoView.setFilterBackVisibility(0);
            }
            // Playback starts if paused, so the updater sees the position advance.
            if (!this.videoView.isPlaying()) {
                this.videoView.play();
            }
            this.currentCover = new ColorCoverView.CoverRegion(getRandomColor());
            // The cover starts with zero length at the current fraction, e.g. 4000 of 16000 ms
            // gives start and end 0.25.
            this.currentCover.startFraction = ((float) this.videoView.getCurPlayMs()) * 1.0f / ((float) this.videoView.getTotalTimeMs());
            this.currentCover.endFraction = this.currentCover.startFraction;
            if (this.coverView != null) {
                this.coverView.addCover(this.currentCover);
                this.coverView.invalidate();
            }
            // Starts the 100 ms loop that stretches this cover.
            post(this.progressUpdater);
            EventTracker.logEvent(getContext(), "Magic", "Filter", item.getName());
        }
    }

    public void setCoverContainer(CoverManager coverContainer) {
        // Reloads covers saved under FILTER, as resetFilterBar stores them; a null list leaves the
        // view empty.
        this.coverContainer = coverContainer;
        if (this.coverView != null) {
            this.coverView.clearCovers();
            List<ColorCoverView.CoverRegion> list = this.coverContainer.getCovers(ToolTimeAdapter.ToolTimeType.FILTER);
            if (list == null) {
                return;
            }
            for (ColorCoverView.CoverRegion region : list) {
                this.coverView.addCover(region);
            }
        }
    }

    public void setFunctionFilterHelpers(List<FunctionFilterHelper> filterHelpers) {
        // Stores the caller's list itself, so additions and removals made here are seen by the
        // caller.
        this.filterHelpers = filterHelpers;
    }

    @Override
    public void onSelectionCleared() {
        // A cover that never grew, e.g. start and end both 0.40, is widened to 0.42 so the region
        // has width.
        if (!(this.coverView == null || this.currentCover == null || this.currentCover.startFraction != this.currentCover.endFraction)) {
            this.currentCover.endFraction += 0.02f;
            this.coverView.invalidate();
        }
        if (!(this.videoView == null || this.filterHelper == null)) {
            int ms = this.videoView.getCurPlayMs();
            // Closes the filter at the current play position unless the near-end branch has
            // already closed it.
            if (this.filterWrapper != null && this.filterWrapper.getEndTime() == -1) {
                this.filterWrapper.setEndTime(ms);
                this.filterHelper.setEndTime(ms);
            }
        }
        removeCallbacks(this.progressUpdater);
        // With currentCover null, a later updater or finisher run only redraws.
        this.currentCover = null;
    }

    public void setDefaultSeekBallPosition(float postion) {
        // Takes a 0..1 fraction directly, unlike setSeekPosition, which divides a time by a
        // duration.
        if (this.seekBar != null) {
            this.seekBar.setSeekBarPosition(postion);
        }
    }
}
