/*
 * Lets the user set how long each image input (type 1) is shown, from 0 to 10 s in 100 ms steps on
 * a seek bar. Dragging updates the time label and the projected total; lifting the finger writes
 * the value into the inputs through applyDuration, which rebuilds the timeline and redraws the
 * preview. setVideoInfo uses the views found in initView and starts the bar at the longest image
 * base duration, at least 3 s. Either title button detaches this panel's listeners and hands
 * play-time updates back to the main bar.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

import java.util.List;

import video.editor.core.operator.InputOperator;

public class TimeOpBar extends NormalOpBar {
    private FrameLayout fullTool;
    private VideoMainOpBar2 mainOpBar2;
    private VideoImageShowView videoView;  // 预览对象
    private SeekBar seekBar;
    private TextView timeText;
    private TextView startTimeText;
    private TextView totalTimeText;
    private TextView minLabel;
    private TextView maxLabel;
    private TextView midLabel;
    // 时间范围
    private int defaultDuration = 3 * 1000;         // 默认显示时长
    /**
     * The seek bar runs 0..seekMax and each step is maxTime / stepMs = 100 ms, so progress 30
     * means 3000 ms.
     */
    private int stepMs = 100;
    private int midTime = 5 * 1000;
    private int maxTime = 10 * 1000;
    /**
     * Duration picked by the latest drag; applied to the inputs only when the drag ends.
     */
    private int currentTime = defaultDuration;
    private int seekMax = 100;

    /**
     * Writes the duration into every non-null type 1 input, keeping each input's extraDuration on
     * top, e.g. 2000 with extra 500 gives durationMs 2500; other input types keep their lengths.
     * The timeline is rebuilt before the seek and refresh so the preview sees the new lengths.
     */
    private void applyDuration(int duration) {
        if (videoView != null) {
            InputOperator inputOperator = videoView.getInputOperator();
            if (inputOperator != null) {
                List<InputRes> inputResList = inputOperator.getInputResList();
                if (inputResList != null) {
                    for (InputRes inputRes : inputResList) {
                        if (inputRes != null && inputRes.type == 1) {
                            // The image length is base plus extra, as the timeline and the clip edit read it.
                            inputRes.baseDuration = duration;
                            inputRes.durationMs = duration + inputRes.extraDuration;
                        }
                    }
                }
                inputOperator.updateTimeline();
                int currentPlayMs = videoView.getInputOperator().getCurrentPosition();
                videoView.seekTo(currentPlayMs, false);
                videoView.refresh();
            }
        }
    }

    public TimeOpBar(Context context) {
        super(context);
    }

    public TimeOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Restores the range fields before initView sizes the seek bar and labels from them;
     * currentTime is left as it is.
     */
    private void resetDefaults() {
        defaultDuration = 3 * 1000;         // 默认显示时长
        stepMs = 100;
        midTime = 5 * 1000;
        maxTime = 10 * 1000;
        seekMax = 100;
    }

    @Override
    protected void onLeftClick() {
        // The left button reapplies defaultDuration, the value the bar opened with, to every image
        // input before closing; the right button keeps what the last drag applied.
        applyDuration(defaultDuration);
        releaseListeners();
        dismiss();
    }

    @Override
    protected void onRightClick() {
        releaseListeners();
        dismiss();
    }

    @Override
    protected void initView(Context context) {
        resetDefaults();
        LayoutInflater.from(context).inflate(R.layout.panel_op_timer, this, true);
        seekBar = findViewById(R.id.sb_timer);
        seekBar.setMax(seekMax);
        minLabel = findViewById(R.id.tv_timer_min);
        maxLabel = findViewById(R.id.tv_timer_max);
        midLabel = findViewById(R.id.tv_timer_mid);
        timeText = findViewById(R.id.tv_time);
        startTimeText = findViewById(R.id.tv_start_time);
        totalTimeText = findViewById(R.id.tv_total_time);
        // With the defaults the labels read "0.1s", "10s" and "5s"; the first uses float division
        // so 100 ms does not show as 0.
        minLabel.setText(stepMs / 1000f + "s");
        maxLabel.setText(maxTime / 1000 + "s");
        midLabel.setText(midTime / 1000 + "s");
        startTimeText.setText("00:00");
        totalTimeText.setText("00:00");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is capped at 100 and scaled: 30 * 10000 / 100 = 3000 ms. While dragging
                // only the labels change.
                progress = progress > 100 ? 100 : progress;
                int selectedTime = progress * maxTime / stepMs;
                currentTime = selectedTime;
                updateTime(selectedTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyDuration(currentTime);
            }
        });

        updateTimeLabel(currentTime);
        initListeners();
    }

    /**
     * Formats as 00:SS.t with tenths truncated: 3450 -> "00:03.4", 800 -> "00:00.8", 12300 ->
     * "00:12.3". Minutes stay "00", which covers the 10 s range.
     */
    private void updateTimeLabel(int currentTime) {
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append("00:");
        int currentMs = currentTime % 1000;
        if (currentTime < 1000) {
            timeBuilder.append("00.");
        } else {
            int currentSec = (currentTime - currentMs) / 1000;
            if (currentSec < 10) {
                timeBuilder.append(0);
            }
            timeBuilder.append(currentSec).append(".");
        }
        timeBuilder.append(currentMs / 100);
        timeText.setText(timeBuilder.toString());
    }

    /**
     * Total is the given duration plus each input's extraTime for type 1 inputs, plus the length of
     * every other input. Shown as
     * MM:SS, e.g. two inputs of 3000 + 500 -> 7000 -> "00:07".
     */
    public void updateTotalTime(int currentInputTime) {
        int addedTime = 0;
        if (videoView != null) {
            InputOperator inputOperator = videoView.getInputOperator();
            if (inputOperator != null) {
                List<InputRes> inputResList = inputOperator.getInputResList();
                if (inputResList != null) {
                    for (InputRes inputRes : inputResList) {
                        if (inputRes != null) {
                            if (inputRes.type == 1) {
                                addedTime += currentInputTime + inputRes.extraDuration;
                            } else {
                                addedTime += inputRes.durationMs;
                            }
                        }
                    }
                }
            }
        }
        // Whole minutes and seconds, fractions dropped, e.g. 65500 -> "01:05".
        totalTimeText.setText(String.format("%02d:%02d", addedTime / 1000 / 60, addedTime / 1000 % 60));
    }

    private void updateTime(int currentInputTime) {
        updateTimeLabel(currentInputTime);
        updateTotalTime(currentInputTime);
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.tab_time);
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    public void setMainOpBar2(VideoMainOpBar2 mainOpBar2) {
        this.mainOpBar2 = mainOpBar2;
    }

    public void setVideoInfo(final VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }
        InputOperator inputOperator = videoView.getInputOperator();
        List<InputRes> inputResList = inputOperator.getInputResList();
        if (inputResList != null) {
            for (InputRes inputRes : inputResList) {
                if (inputRes != null) {
                    if (inputRes.type == 1) {
                        // The default grows to the longest base duration among image inputs and
                        // never drops below the 3000 set by resetDefaults; e.g. 2000 and 4000 give
                        // 4000.
                        if (defaultDuration < inputRes.baseDuration) {
                            defaultDuration = inputRes.baseDuration;
                        }
                    }
                }
            }
        }
        currentTime = defaultDuration;
        updateTimeLabel(currentTime);
        // 4000 / (10000 / 100) = 40 on the seek bar. The total text here comes from the operator,
        // not from updateTotalTime.
        seekBar.setProgress(currentTime / (maxTime / stepMs));
        int totalDuration = videoView.getInputOperator().getTotalDuration();
        totalTimeText.setText(String.format("%02d:%02d", totalDuration / 1000 / 60, totalDuration / 1000 % 60));
    }

    /**
     * Clears the play-time listener and bar callback on the preview, then gives play-time updates
     * back to the main bar when one was set, so its seek bar keeps following playback after this
     * panel closes.
     */
    private void releaseListeners() {
        videoView.setPlayTimeListener(null);
        videoView.setBarCommonCallback(null);
        if (mainOpBar2 != null) {
            videoView.setPlayTimeListener(mainOpBar2);
        }
    }
}
