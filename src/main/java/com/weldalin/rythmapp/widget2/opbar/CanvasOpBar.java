/*
 * Shows a canvas panel that rotates, flips and recolors the background of the preview's inputs.
 * initView inflates the layout, hooks the rotate and flip buttons to onClick and fills a
 * horizontal color list that reports back through onColorSelected and onNoneSelected. Every action
 * works on the VideoImageShowView passed to setVideoInfo and does nothing while it is null. Rotate
 * and flip write straight into the InputRes fields and then seek to the current time so the frame
 * is drawn again. Both title buttons only dismiss the panel.
 */
package com.weldalin.rythmapp.widget2.opbar;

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
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

import java.util.List;

import org.nordavia.lib.util.DensityUtil;

import video.editor.core.operator.InputOperator;

public class CanvasOpBar extends NormalOpBar implements View.OnClickListener, ColorPickerAdapter.ColorSelectListener {
    /**
     * Preview whose inputs the buttons change; it stays null until setVideoInfo, and each action
     * checks it first.
     */
    private VideoImageShowView videoView;

    public CanvasOpBar(Context context) {
        super(context);
    }

    /**
     * The list scrolls horizontally, with 15 dp passed for all three spacing arguments, and this
     * bar is the adapter's listener.
     */
    private void initList() {
        RecyclerView colorList = findViewById(R.id.list_colors);
        colorList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        colorList.addItemDecoration(new SpaceItemDecoration(DensityUtil.dip2px(getContext(), 15), DensityUtil.dip2px(getContext(), 15), DensityUtil.dip2px(getContext(), 15)));
        ColorPickerAdapter adapter = new ColorPickerAdapter();
        adapter.setColorListener(this);
        colorList.setAdapter(adapter);
    }

    private void clearState() {

    }

    /**
     * Nothing is undone here: rotation, flip and color were already written into the inputs, so
     * they stay whichever button closes the panel.
     */
    @Override
    protected void onLeftClick() {
        dismiss();
        clearState();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        clearState();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.panel_op_canvas, this, true);
        View rotate = findViewById(R.id.btn_rotate);
        View flip = findViewById(R.id.btn_flip);
        rotate.setOnClickListener(this);
        flip.setOnClickListener(this);
        initList();
        initListeners();
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.tab_canvas);
    }

    @Override
    public void onColorSelected(int color) {
        if (videoView != null) {
            videoView.setBgColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Rotate pauses playback, then adds 90 to the rotation of every non-null input so all
            // inputs turn together; e.g., 270 + 90 = 360 wraps to 0.
            case R.id.btn_rotate:
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputOperator inputOperator = videoView.getInputOperator();
                if (inputOperator == null) {
                    return;
                }
                List<InputRes> inputResList = inputOperator.getInputResList();
                for (InputRes inputRes : inputResList) {
                    if (inputRes != null) {
                        int currentAngleR = inputRes.rotation;
                        currentAngleR += 90;
                        // The loops keep the stored angle in 0..359 even if the field held an
                        // out-of-range value, e.g. -90 + 90 = 0 and 450 + 90 = 540 -> 180.
                        while (currentAngleR < 0) {
                            currentAngleR += 360;
                        }
                        while (currentAngleR >= 360) {
                            currentAngleR -= 360;
                        }
                        inputRes.rotation = currentAngleR;
                    }
                }
                break;
            // Flip reads and changes only the input at index 0, while rotate walks the whole list.
            case R.id.btn_flip:
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                InputOperator flipOperator = videoView.getInputOperator();
                if (flipOperator == null) {
                    return;
                }
                InputRes inputRes = flipOperator.getInputRes(0);
                if (inputRes == null) {
                    return;
                }
                // Both current flags are copied so that exactly one is toggled below and both are
                // written back together.
                boolean hFlip = inputRes.flipHorizontal;
                boolean vFlip = inputRes.flipVertical;
                int angle = inputRes.rotation;
                while (angle < 0) {
                    angle += 360;
                }
                while (angle >= 360) {
                    angle -= 360;
                }
                // When the picture is turned sideways (90 or 270), the vertical flag is toggled so
                // the flip shows as horizontal on screen. The sum is kept in 0..359, so e.g. 270 +
                // 180 = 450 -> 90 takes the vertical branch.
                int totalAngle = ((inputRes.orientation + angle) % 360 + 360) % 360;
                if (totalAngle == 90 || totalAngle == 270) {
                    vFlip = !vFlip;
                } else {
                    hFlip = !hFlip;
                }
                inputRes.flipVertical = vFlip;
                inputRes.flipHorizontal = hFlip;
                break;
            default:
                return;
        }
        // Reached only after a rotate or flip, because the default case returns first; seeking to
        // the current play time makes the preview draw the frame again with the changed input
        // fields.
        videoView.seekTo(videoView.getCurPlayMs(), false);
    }

    public void setVideoInfo(VideoImageShowView videoInfo) {
        this.videoView = videoInfo;
    }

    @Override
    public void onNoneSelected() {
        // Choosing no color sets a blur size of 16 on the preview instead of a background color.
        if (videoView != null) {
            videoView.setBlurSize(16);
        }
    }

}
