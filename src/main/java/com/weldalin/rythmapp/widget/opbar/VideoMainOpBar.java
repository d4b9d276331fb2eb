/*
 * The main editing bar: a preview seek bar above a horizontal tool menu. Choosing a tool builds
 * that tool's sub-panel, hands it the current videoView, coverContainer and fullTool, adds it to
 * this bar's parent and slides it up. The bar follows play time to move its own seek bar and
 * forwards sticker progress to the view's sticker manager and to coverContainer. Sub-panels that
 * take over the view's listeners can return them through setMainOpBar. Sub-panels read
 * setVideoInfo and setFullTool only when they are built, so those setters must run before a tool
 * is chosen.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import video.sticker.core.event.StickerEvents;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.util.CoverManager;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.widget.PreViewSeekBar;
import com.weldalin.rythmapp.widget2.StickerOpBar3;
import com.weldalin.rythmapp.widget2.opbar.MagicFingerOpBar;

import java.util.ArrayList;
import java.util.List;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;

public class VideoMainOpBar
    extends RelativeLayout
    implements VideoImageShowView.PlayTimeListener, StickerEvents.OnStickerChangedListener {
    
  private VideoImageShowView videoView;
  private PreViewSeekBar seekBar;
  private CoverManager coverContainer;
  /**
   * This single list is passed to every FilterOpBar and returned by the getter, so changes made
   * there show up here.
   */
  private List<FunctionFilterHelper> functionFilterHelpers = new ArrayList<>();
  /**
   * Holds only the most recent sticker panel, which is the one refreshStickerOpBar refreshes.
   */
  private StickerOpBar3 stickerOpBar;
  /**
   * Applied only to sticker panels created after it is set.
   */
  private StickerOpBar3.StickAddListener addClickListener;
  private FrameLayout fullTool;

  public VideoMainOpBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Each of the three constructors inflates the layout and builds the menu.
    initViews(context);
  }

  public VideoMainOpBar(Context context) {
    super(context);
    initViews(context);
  }

  public VideoMainOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  /**
   * 弹出子功能菜单
   */
  private void showSubOpBar(View v) {
    // Without a parent the new panel is never shown.
    if (getParent() == null) return;
    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
    ((ViewGroup) getParent()).addView(v, params);
    // The panel starts one bar-height below its place and slides into position over 300 ms.
    TranslateAnimation animation = new TranslateAnimation(0, 0, getHeight(), 0);
    animation.setDuration(300);
    v.startAnimation(animation);
  }

  /**
   * 显示滤镜工具模块 子菜单
   */
  private void showFilterOpBar() {
    final FilterOpBar filterOpBar = new FilterOpBar(getContext());
    filterOpBar.setCoverContainer(coverContainer);
    filterOpBar.setVideoInfo(videoView);
    filterOpBar.setFunctionFilterHelpers(functionFilterHelpers);
    if (videoView != null && !videoView.isPlaying() 
        && seekBar != null) {
      // The seek position is copied only while paused.
      filterOpBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
    }
    // fullTool is set 300 ms later, the same length as the slide-in animation.
    filterOpBar.postDelayed(new Runnable() {
      @Override
      public void run() {
        filterOpBar.setFullTool(fullTool);
      }
    }, 300);
 
    showSubOpBar(filterOpBar);
  }

  /**
   * 显示魔术手工具模块 子菜单
   */
  private void showMagicOpBar() {
    final MagicOpBar edit = new MagicOpBar(getContext());
    edit.setCoverContainer(coverContainer);
    edit.setVideoInfo(videoView);
    edit.setFullTool(fullTool);
    if (videoView != null && !videoView.isPlaying()   && seekBar != null) {
      edit.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
    }
    showSubOpBar(edit);
  }

  private void showFingerOpBar() {
    final MagicFingerOpBar fingerHelp = new MagicFingerOpBar(getContext());
    fingerHelp.setCoverContainer(coverContainer);
    fingerHelp.setVideoInfo(videoView);
    fingerHelp.setFullTool(fullTool);
    if (videoView != null && !videoView.isPlaying()  && seekBar != null) {
      fingerHelp.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
    }
    showSubOpBar(fingerHelp);
  }

  /**
   * 显示贴纸工具模块 子菜单
   */
  private void showStickerOpBar() {
    // Kept in a field so refreshStickerOpBar can reach it; setMainOpBar lets the panel hand
    // listeners back here.
    stickerOpBar = new StickerOpBar3(getContext());
    stickerOpBar.setVideoInfo(videoView);
    stickerOpBar.setMainOpBar(this);
    if (addClickListener != null){
      stickerOpBar.setOnStickAddClickListener(addClickListener);
    }
    if (videoView != null && !videoView.isPlaying() && seekBar != null) {
    }

    showSubOpBar(stickerOpBar);
  }

  /**
   * 显示音乐工具模块 子菜单
   */
  private void showMusicOpBar() {
    final MusicOpBar music = new MusicOpBar(getContext());
    music.setVideoInfo(videoView);
    music.setFullTool(fullTool);
    if (videoView != null && !videoView.isPlaying()  && seekBar != null) {
      music.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
    }
    showSubOpBar(music);
  }

  /**
   * 显示编辑工具模块 子菜单
   */
  private void showEditOpBar() {
    // The edit tool opens an AspectOpBar that receives only the view.
    final AspectOpBar rotate = new AspectOpBar(getContext());
    rotate.setVideoInfo(videoView);
    showSubOpBar(rotate);
  }

  private void initViews(Context context) {
    LayoutInflater.from(context).inflate(R.layout.video_op_bar_main, this, true);
    seekBar = (PreViewSeekBar) findViewById(R.id.preview_seek_bar);//预览进度条
    if (seekBar != null) {
      // The seek bar is optional in the layout; without it, setVideoInfo registers nothing.
      seekBar.setActionListener(seekListener);
    }
    RecyclerView menuBar = (RecyclerView) findViewById(R.id.main_menu_bar);
    // 设置布局管理器
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
    menuBar.setLayoutManager(layoutManager);
    ToolAdapter menuAdapter = new ToolAdapter(context);
    menuAdapter.setOnToolSelectedListener(menuListener);
    menuBar.setAdapter(menuAdapter);
    // One CoverManager per bar, shared by every sub-panel that takes one and cleared by
    // releaseEffects.
    coverContainer = new CoverManager();//用于显示进度的对象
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
          // Same mapping as in the sticker panel: with startMs 1000 and endMs 5000, fraction 0.5
          // seeks to 2000.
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
      if (videoView != null && videoView.isPlaying()) {
        videoView.pause();
      }
    }
  };

  /**
   * 更新进度条，使其移动到当前播放的位置上。
   */
  public void updateSeekPosition(int progress, int total) {
    if (seekBar != null) {
      // progress 2500 of total 10000 moves the bar to 0.25.
      float fraction = (float) progress / total;
      seekBar.setSeekBarPosition(fraction);
    }
  }

  /**
   * Does nothing until a sticker panel has been opened.
   */
  public void refreshStickerOpBar(){
    if (null != stickerOpBar){
      stickerOpBar.refreshStickerList();
    }
  }

  @Override
  public void onStickerSelected(int batchId) {

  }
  @Override
  public void onStickerProgress(int progress) {
    // Updates the manager and covers but does no drawing of its own.
    if (videoView != null && videoView.getStickerManager() != null)
      videoView.getStickerManager().updateProgress(progress);
    if (coverContainer != null) coverContainer.setProgress(progress);
  }

  @Override
  public void onPlayStart() {

  }

  @Override
  public void onPlayStop() {

  }

  private ToolAdapter.OnToolSelectedListener menuListener = new ToolAdapter.OnToolSelectedListener() {
    @Override
    public void onToolSelected(ToolAdapter.ToolType toolType) {
      // Each case opens its panel and then logs the chosen tool.
      if (toolType == null) return;
      switch (toolType) {
	      case FILTER:
          showFilterOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "FILTER");
          break;
        case STICKER:
          showStickerOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "STICKER");
          break;
        case EDIT:
          showEditOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "EDIT");
          break;
        case MUSIC:
          showMusicOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "MUSIC");
          break;
        case MAGIC:
	        showMagicOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "MAGIC");
          break;
        case FINGER:
          showFingerOpBar();
          EventTracker.logEvent(getContext(), "Magic", "Function", "FINGER");
          break;
        case EFFECT:
          // The effect panel is built inline, with fullTool applied after 500 ms.
          final EffectOpBar effectOpBar = new EffectOpBar(getContext());
          effectOpBar.setCoverContainer(coverContainer);
          effectOpBar.setVideoInfo(videoView);
          effectOpBar.postDelayed(new Runnable() {
            @Override
            public void run() {
              effectOpBar.setFullTool(fullTool);
            }
          }, 500);
          if (videoView != null && !videoView.isPlaying() && seekBar != null) {
            effectOpBar.setDefaultSeekBallPosition(seekBar.getSeekBarPosition());
          }
          showSubOpBar(effectOpBar);
          EventTracker.logEvent(getContext(), "Magic", "Function", "EFFECT");
          break;
        default:
          break;

      }
    }
  };

  /**
   * Runs later from the message queue and goes through menuListener, so the choice is logged just
   * as a menu tap is; a null type is ignored there.
   */
  public void postMenuSelection(final ToolAdapter.ToolType toolType){
    this.post(new Runnable() {
      @Override
      public void run() {
        if (null != menuListener){
          menuListener.onToolSelected(toolType);
        }
      }
    });
  }

  /**
   * Opens only the filter, music, magic and finger panels, at once and without logging. A null
   * toolType throws NullPointerException at the switch.
   */
  public void setDefaultFunction(ToolAdapter.ToolType toolType){
    switch (toolType) {
      case FILTER:
        showFilterOpBar();
        break;
      case MUSIC:
        showMusicOpBar();
        break;
      case MAGIC:
        showMagicOpBar();
        break;
      case FINGER:
        showFingerOpBar();
        break;
      default:
        break;

    }
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<FunctionFilterHelper> getFunctionFilterHelpers() {
    return functionFilterHelpers;
  }

  @Override
  public void onPlayTimeChanged(final int progress) {
    if (videoView == null) return;
    if (videoView.getInputOperator() == null) return;

    this.post(new Runnable() {
      @Override
      public void run() {
        // The total duration is read when the runnable runs, not when the callback arrives.
        updateSeekPosition(progress, videoView.getInputOperator().getTotalDuration());
      }
    });
  }

  public void setAddClickListener(StickerOpBar3.StickAddListener addClickListener) {
    this.addClickListener = addClickListener;
  }

  public void setFullTool(FrameLayout fullTool) {
    this.fullTool = fullTool;
  }

  public void setVideoInfo(VideoImageShowView videoInfo) {
    this.videoView = videoInfo;
    if (videoView != null) {
      if (videoView.getInputOperator() != null && seekBar != null) {
        // Registered only when the view has an input operator and the seek bar exists; the preview
        // loads only for a type 0 input.
        videoView.setPlayTimeListener(this);
        videoView.setOnStickerChangedListener(this);
        InputRes input = videoView.getInputOperator().getInputRes(0);
        if (input != null) {
          if (input.type == 0) {
            seekBar.loadVideo(input.path, input.durationMs);
          }
        }
      }
    }
  }

  /**
   * Clears the covers, then releases the view's effect and sticker managers and sets them to null.
   * After that, StickerOpBar.setVideoInfo falls back to StickerManager.getInstance().
   */
  public void releaseEffects() {
    if (coverContainer != null) coverContainer.clear();
    if (videoView != null) {
      if (videoView.getSpecialEffectShowManager() != null) {
        videoView.getSpecialEffectShowManager().release();
        videoView.setSpecialEffectShowManager(null);
      }
      if (videoView.getStickerManager() != null) {
        videoView.getStickerManager().release();
        videoView.setStickerManager(null);
      }
    }
  }
}
