/*
 * A panel for placing GIF stickers over a time span of the video with a long press. A long press
 * creates a sticker through the view, records it in the StickerManager with a start ratio, starts
 * playback and opens a colored cover region; coverUpdater then pushes that region's end forward
 * every 100 ms until release, near-end playback or closing the panel. Play-time callbacks move the
 * preview seek bar and close any open sticker within 200 ms of the end. setVideoInfo takes over
 * the view's play-time and sticker listeners, and releaseViews returns them to mainOpBar and saves
 * the covers. refreshCovers, releaseViews and onEffectLongPress use coverContainer without a null
 * check, so setCoverContainer must be called first.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import video.sticker.core.event.StickerEvents;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.GifEffectAdapter;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.widget.ColorCoverView;
import com.weldalin.rythmapp.widget.PreViewSeekBar;

import java.util.List;

import org.nordavia.lib.sticker.core.StickerBaseRes;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.gifsticker.GifStickerManager;
import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;

@Deprecated
public class StickerOpBar
    extends NormalOpBar
    implements PreViewSeekBar.VisibleListener,
    VideoImageShowView.PlayTimeListener, GifEffectAdapter.EffectListener, StickerEvents.OnStickerChangedListener {

  /**
   * Required for setVideoInfo to register any listeners; releaseViews recycles its bitmaps.
   */
  private PreViewSeekBar seekBar;
  private VideoImageShowView videoView;
  private ColorCoverView coverView;
  private RecyclerView stickerList;
  private CoverManager coverContainer;
  /**
   * Set only in setVideoInfo when the first input has type 0; while null, a long press adds
   * nothing.
   */
  private StickerManager stickerManager;
  private StickerData currentSticker; //当前选中的sticker
  private ColorCoverView.CoverRegion currentCover;//当前选中的sticker的绘制 区域
  /**
   * Gets the view's play-time and sticker listeners back when the panel closes.
   */
  private VideoMainOpBar mainOpBar;

  public StickerOpBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StickerOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Rebuilds the cover view from coverContainer's STICKER list; when that list is null the view
   * stays empty. With draw false, the redraw is left to a later invalidate.
   */
  private void refreshCovers(boolean draw) {
    if (coverView == null) return;
    coverView.clearCovers();
    List<ColorCoverView.CoverRegion> covers =
        coverContainer.getCovers(ToolAdapter.ToolType.STICKER);
    if (covers == null) return;
    for (ColorCoverView.CoverRegion r : covers) coverView.addCover(r);
    if (draw) {
      coverView.invalidate();
    }
  }

  private void initGifStickerList() {
    stickerList = (RecyclerView) findViewById(R.id.gif_effect_list);
    // 设置布局管理器
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
    stickerList.setLayoutManager(layoutManager);
    // One 15 dp pixel value is used for all three spacings.
    int space = DensityUtil.dip2px(getContext(), 15.0F);
    SpaceItemDecoration decoration = new SpaceItemDecoration(space, space, space);
    stickerList.addItemDecoration(decoration);
    // Taps on items call onEffectSelected, and long presses call onEffectLongPress.
    GifEffectAdapter adapter =
        new GifEffectAdapter(getContext(),
            GifStickerManager.getInstance().loadGifStickers(getContext()));
    adapter.setEffectListener(this);
    stickerList.setAdapter(adapter);
  }

  private PreViewSeekBar.ActionListener seekListener = new PreViewSeekBar.ActionListener() {
    @Override
    public void onSeek(float fraction, boolean byUser) {
      if (videoView != null && videoView.getInputOperator() != null && videoView != null) {
        if (videoView.isPlaying()) {
          videoView.pause();
        }
        InputRes input = videoView.getInputOperator().getInputRes(0);
        if (input != null) {
          // Uses the trimmed range, falling back to the full duration when endMs is not after
          // startMs. For example, startMs 2000 and endMs 7000 give 5000, so fraction 0.4 seeks to
          // 2000.
          long dur = input.endMs - input.startMs;
          if (dur <= 0) dur = input.durationMs;

          if (byUser) {
            videoView.seekTo((int) (dur * fraction), true);
          } else {
            videoView.seekTo((int) (dur * fraction), false);
          }
        }
      }
    }

    @Override
    public void onSeekBegin() {
      // Pauses as soon as a drag starts.
      if (videoView != null && videoView.isPlaying()) {
        videoView.pause();
      }
    }
  };


  /**
   * Hands the player back: the play-time and sticker-change listeners return to mainOpBar when one
   * is set.
   * Covers are read from the view before clearCovers empties it, so this order must stay. The
   * updater is removed so it stops reposting after the bar closes.
   */
  private void releaseViews() {
    // Both listeners are cleared first, so if mainOpBar is null the view is left with none.
    videoView.setPlayTimeListener(null);
    videoView.setOnStickerChangedListener(null);
    if (mainOpBar != null) {
      videoView.setPlayTimeListener(mainOpBar);
      videoView.setOnStickerChangedListener(mainOpBar);
    }
    if (seekBar != null)
      seekBar.recycleBitmaps();

    coverContainer.saveCovers(coverView.getCovers(), ToolAdapter.ToolType.STICKER, true);
    coverView.clearCovers();
    removeCallbacks(coverUpdater);
  }

  @Override
  protected void onLeftClick() {
    // Both buttons close the panel and release it by the same path.
    dismiss();
    releaseViews();
  }

  @Override
  protected void onRightClick() {
    dismiss();
    releaseViews();
  }

  @Override
  protected void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.sticker_op_bar, this, true);
    // seekBar and coverView must exist before setVideoInfo, which skips listener setup when
    // seekBar is null.
    seekBar = (PreViewSeekBar) findViewById(R.id.seek);
    coverView = (ColorCoverView) findViewById(R.id.cover_view);
    initGifStickerList();

    initListeners();
  }

  public void setSeekPosition(int progress, int total) {
    if (seekBar != null) {
      // The float division never throws; a total of 0 yields Infinity or NaN instead.
      float fraction = (float) progress / total;
      seekBar.setSeekBarPosition(fraction);
    }
  }

  @Override
  public void onStickerSelected(int batchId) {

  }

  @Override
  public void onStickerProgress(int progress) {
    // Forwards progress to both holders, then redraws the covers so the view matches.
    if (stickerManager != null) stickerManager.updateProgress(progress);
    if (coverContainer != null) coverContainer.setProgress(progress);
    refreshCovers(true);
  }

  /**
   * Repeats every 100 ms while a press is held. It stops only through removeCallbacks in
   * onLongPressRelease, onPlayTimeChanged or releaseViews.
   */
  private Runnable coverUpdater = new Runnable() {
    @Override
    public void run() {
	    if (currentCover != null) {
        // Example: 3000 ms of 10000 gives 0.3. The end moves only when the time is at or past the
        // start, so seeking back before the start leaves the end as it was.
        float fraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
        if (fraction >= currentCover.startFraction)
          currentCover.endFraction = fraction;
      }
      coverView.invalidate();
      // Posts itself again, keeping a 100 ms loop alive.
      StickerOpBar.this.postDelayed(this, 100);
    }
  };


  @Override
  public void onLongPressRelease() {
    if (coverView != null && currentCover != null) {
      // A press released before the updater moved the end would leave an empty span; it is widened
      // by 0.02, so a start of 0.3 ends at 0.32.
      if (currentCover.startFraction == currentCover.endFraction) {
        currentCover.endFraction = currentCover.startFraction + 0.02f;
        coverView.invalidate();
      }
    }

    removeCallbacks(coverUpdater);
    // Clearing the current cover and sticker lets the next long press start a new pair.
    currentCover = null;

    if (currentSticker != null) {
      // The sticker's end comes from the current play time, on its own and apart from the cover's
      // end.
      currentSticker.endRatio = 1.0f * videoView.getCurPlayMs() / videoView.getTotalTimeMs();
      currentSticker = null;
    }

  }

  @Override
  public void onPlayStart() {

  }

  @Override
  public void onPlayStop() {

  }

  /**
   * Posted once when playback nears its end. It stretches the open cover to 1.0 when the time is
   * at or past its start, and removes any further queued runs of itself.
   */
  private Runnable coverFinisher = new Runnable() {
    @Override
    public void run() {
	    if (currentCover != null) {
        float fraction = videoView.getCurPlayMs() * 1.0f / videoView.getTotalTimeMs();
        if (fraction >= currentCover.startFraction) {
          currentCover.endFraction = 1.0f;
        }
      }
      if (coverView != null) {
        coverView.invalidate();
      }
      StickerOpBar.this.removeCallbacks(this);
    }
  };

  @Override
  public void onPlayTimeChanged(final int progress) {
    if (videoView == null) return;
    if (videoView.getInputOperator() == null) return;
    // The total comes from the input operator and is used both for the seek bar and for the end
    // check.
    final int total = videoView.getInputOperator().getTotalDuration();

    // The seek bar is updated through this view's message queue instead of inside the callback.
    StickerOpBar.this.post(new Runnable() {
      @Override
      public void run() {
        setSeekPosition(progress, total);
      }
    });
    // With a total of 10000, any progress from 9800 up counts as finished. Dropping below that,
    // for example after a seek, clears finishing so the end can fire again.
    boolean finish = (progress + 200 >= total);
    if (!finish && finishing) {
      finishing = false;
    }

    // Closes the open sticker at full length, stops the updater and posts coverFinisher to finish
    // its cover; finishing keeps this from repeating on later ticks.
    if (finish && currentSticker != null && !finishing) {
      currentSticker.endRatio = 1.0f;
      currentSticker = null;
      removeCallbacks(coverUpdater);
      StickerOpBar.this.post(coverFinisher);
      finishing = true;
    }
  }

  /**
   * Set when the end handling has run, and cleared once progress moves back out of the last 200
   * ms.
   */
  boolean finishing = false;

  @Override
  protected String getTile() {
    return getContext().getResources().getString(R.string.free_sticker);
  }


  /**
   * 点击 选择贴纸
   */

  @Override
  public void onEffectSelected(int position) {
    if (null != stickerList) {
      // Scrolls to the item after the tapped one.
      stickerList.smoothScrollToPosition(position + 1);
    }
  }
  @Override
  public void onVisible() {
    // Redraws the covers when the seek bar reports that it is visible.
    if (coverView != null)
      coverView.invalidate();
  }
  /**
   * 长按 选择贴纸
   */
  @Override
  public void onEffectLongPress(PlusGifRes effectItem) {
    if (videoView == null) return;
    if (effectItem == null) return;
    // If the view cannot create the sticker, or no manager is set, the method returns before
    // anything is added or played.
    StickerBaseRes sticker = videoView.createSticker(effectItem.getResType(), effectItem.getDataPath());
    if (stickerManager != null && sticker != null) {
      currentSticker = new StickerData();//添加一个sticker
      // The start is stored as a share of the total time, the same scale the cover regions use.
      currentSticker.startRatio = (float) videoView.getCurPlayMs() / videoView.getTotalTimeMs();
      currentSticker.id = sticker.id;
      currentSticker.res = sticker;
      currentSticker.type = 3;
      stickerManager.add(currentSticker);
    } else {
      return;
    }
    // Playback has to run so that coverUpdater sees the time advance while the press is held.
    if (!videoView.isPlaying()) {
      videoView.play();
    }
    //有cover view部分
    int color = getRandomColor();
    currentCover = new ColorCoverView.CoverRegion(color);
    currentCover.startFraction =
        1.0f * videoView.getCurPlayMs() / videoView.getTotalTimeMs();
    // The region starts with zero length and grows as coverUpdater moves its end.
    currentCover.endFraction = currentCover.startFraction;
    // The cover is stored under the sticker's id.
    coverContainer.addCover(currentSticker.id, currentCover);

    refreshCovers(true);
    // Starts the 100 ms update loop.
    post(coverUpdater);
  }

  public void setCoverContainer(CoverManager coverContainer) {
    this.coverContainer = coverContainer;
    // Loads the existing covers without forcing a redraw.
    refreshCovers(false);
  }

  public void setDefaultSeekBallPosition(float p) {
    if (seekBar != null) seekBar.setSeekBarPosition(p);
  }

  public void setMainOpBar(VideoMainOpBar mainOpBar) {
    this.mainOpBar = mainOpBar;
  }

  public void setVideoInfo(VideoImageShowView videoInfo) {
    this.videoView = videoInfo;
    if (this.videoView != null) {
      // Listeners and the seek preview are set up only when the view has an input operator and
      // seekBar has been inflated.
      if (this.videoView.getInputOperator() != null && seekBar != null) {
        this.videoView.setPlayTimeListener(this);
        this.videoView.setOnStickerChangedListener(this);

        seekBar.setActionListener(seekListener);
        seekBar.setVisibleListener(this);
        InputRes input = this.videoView.getInputOperator().getInputRes(0);
        if (input != null) {
          if (input.type == 0) {
            seekBar.loadVideo(input.path, input.durationMs);
            // The view's manager is reused when it has one; otherwise the shared instance is
            // installed on the view, so the view and this panel work on the same manager.
            this.stickerManager = videoInfo.getStickerManager();
            if (stickerManager == null) {
              stickerManager = StickerManager.getInstance();
              videoInfo.setStickerManager(stickerManager);
            }
          }
        }
      }
    }
  }
}
