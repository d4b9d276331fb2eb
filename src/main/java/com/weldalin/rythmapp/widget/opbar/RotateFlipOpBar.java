/*
 * A panel that rotates or flips the first input of the attached VideoImageShowView and offers a
 * horizontal color list for the view's background. Each button writes new values straight into
 * that input's InputRes, pausing playback first and then seeking to the current time so the view
 * shows the frame again. Picking a color sets the view's background color, and picking none sets
 * its blur size to 16. Every handler returns early until setVideoInfo has supplied a view.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ColorPickerAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;

import org.nordavia.lib.util.DensityUtil;

@Deprecated
public class RotateFlipOpBar
    extends NormalOpBar
    implements View.OnClickListener, ColorPickerAdapter.ColorSelectListener {

  /**
   * Null until setVideoInfo runs; each handler checks it before use.
   */
  private VideoImageShowView videoView;

  public RotateFlipOpBar(Context context) {
    super(context);
  }

  private void setupToolRecycler() {
    RecyclerView colorList = (RecyclerView) findViewById(R.id.effect_list);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
    colorList.setLayoutManager(layoutManager);
    // All three spacing arguments are 15 dp converted to pixels for the current screen density.
    SpaceItemDecoration decoration =
        new SpaceItemDecoration(DensityUtil
            .dip2px(getContext(), 15.0F),
            DensityUtil.dip2px(getContext(), 15.0F),
            DensityUtil.dip2px(getContext(), 15.0F));
    colorList.addItemDecoration(decoration);

    ColorPickerAdapter colorAdapter = new ColorPickerAdapter();
    // The adapter reports picks back through onColorSelected and onNoneSelected on this panel.
    colorAdapter.setColorListener(this);
    colorList.setAdapter(colorAdapter);
  }

  private void setupExtraTools() {
  }

  @Override
  protected void onLeftClick() {
    // Both buttons only close the panel; earlier edits were written directly into InputRes, and
    // nothing here undoes them.
    dismiss();
    setupExtraTools();
  }

  @Override
  protected void onRightClick() {
    dismiss();
    setupExtraTools();
  }

  @Override
  protected void initView(Context context) {
    // The layout attaches to this view, so the findViewById calls below can locate its buttons and
    // list.
    LayoutInflater.from(context).inflate(R.layout.edit_op_bar_rotate, this, true);

    View rotate = findViewById(R.id.edit_opbar_rotate_btn);
    View flip = findViewById(R.id.edit_opbar_flip_btn);
    rotate.setOnClickListener(this);
    flip.setOnClickListener(this);
    setupToolRecycler();

    initListeners();
  }

  @Override
  protected String getTile() {
    return getContext().getResources().getString(R.string.blur_type);
  }

  @Override
  public void onColorSelected(int color) {
    if (videoView != null) {
      videoView.setBgColor(color);
    }
  }

  @Override
  public void onNoneSelected() {
    if (videoView != null) {
      videoView.setBlurSize(16);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.edit_opbar_flip_btn:
        if (videoView == null) return;

        if (videoView.isPlaying()) {
          videoView.pause();
        }

        InputRes input = videoView.getInputOperator().getInputRes(0);
        if (input == null) return;

        boolean horizontal = input.flipHorizontal;
        boolean vertical = input.flipVertical;

        // Folds the rotation into 0..359, so -90 becomes 270 and 450 becomes 90.
        int r = input.rotation;
        while (r < 0) r += 360;
        while (r >= 360) r -= 360;

        int br = input.orientation;
        // The combined angle chooses which flag to toggle: rotation 90 with orientation 0 gives 90
        // and toggles vertical, while rotation 90 with orientation 90 gives 180 and toggles
        // horizontal.
        int turn = (r + br) % 360;
        if (turn == 90 || turn == 270)
          vertical = !vertical;
        else
          horizontal = !horizontal;

        input.flipVertical = vertical;
        input.flipHorizontal = horizontal;
        break;
      case R.id.edit_opbar_rotate_btn:
        if (videoView == null) return;
        if (videoView.isPlaying()) {
          videoView.pause();
        }
        input = videoView.getInputOperator().getInputRes(0);
        if (input == null) return;

        int rotate = input.rotation;
        // Adds a quarter turn and wraps, so 270 becomes 360 and then 0.
        rotate += 90;
        while (rotate < 0) rotate += 360;
        while (rotate >= 360) rotate -= 360;
        input.rotation = rotate;
        break;
      default:
        // Any other id returns before the re-seek below.
        return;
    }
    // The current play time is seeked again with false, so the paused view renders the changed
    // input.
    videoView.seekTo(videoView.getCurPlayMs(), false);
  }

  public void setVideoInfo(VideoImageShowView videoInfo) {
    this.videoView = videoInfo;
  }
}
