/*
 * Keeps the track length, the range start and the range length in ms. The seek bar's progress is
 * the start, and every change rewrites the label in whole seconds. The right button reports the
 * start and the capped end, then closes; the left button only closes. Call setMusicDuration before
 * setRange, because SeekBar clamps progress to its current maximum.
 */
package com.weldalin.rythmapp.rhythm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

/**
 * Bottom panel that moves the music range: the seek bar sets where the range starts, its length
 * stays (up to the end of the track). The apply button tells the new range.
 */
public class RhythmMusicAdjustBar extends NormalOpBar {

    public interface MusicAdjustListener {
        void onRangeChanged(int startMs, int endMs);
    }

    private MusicAdjustListener listener;
    private SeekBar seekBar;
    private TextView rangeView;
    private int durationMs, startMs, lengthMs;

    public RhythmMusicAdjustBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rhythm2_music_adjust, this, true);
        seekBar = findViewById(R.id.sb_music_start);
        rangeView = findViewById(R.id.tv_music_range);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress call in setRange alike, so a clamped
                // progress replaces the start set there.
                startMs = progress;
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        initListeners();
    }

    @Override
    protected String getTile() {
        return getContext().getString(R.string.music);
    }

    @Override
    protected void onLeftClick() {
        dismiss();
    }

    @Override
    protected void onRightClick() {
        if (listener != null) {
            listener.onRangeChanged(startMs, getEndMs());
        }
        dismiss();
    }

    private int getEndMs() {
        // With no known duration the end is start + length: start 5000 with length 10000 gives
        // 15000. With a 12 s track the end is capped to 12000, so the range shortens near the end.
        return durationMs > 0 ? Math.min(durationMs, startMs + lengthMs) : startMs + lengthMs;
    }

    private void showRange() {
        // Integer division drops the fraction: 15500 ms shows as 15s.
        rangeView.setText(startMs / 1000 + "s - " + getEndMs() / 1000 + "s");
    }

    /** @param seconds the track's length */
    public void setMusicDuration(int seconds) {
        durationMs = seconds * 1000;
        // The maximum is one second short of the end: 30 s gives 0..29000, so a range can start no
        // later than 29 s. Zero or negative seconds give a maximum of 0.
        seekBar.setMax(Math.max(0, durationMs - 1000));
    }

    public void setRange(int startMs, int endMs) {
        // A reversed range counts as length 0; the length stays fixed while the start moves.
        this.lengthMs = Math.max(0, endMs - startMs);
        this.startMs = startMs;
        seekBar.setProgress(startMs);
        showRange();
    }

    public void setMusicAdjust(MusicAdjustListener listener) {
        this.listener = listener;
    }
}
