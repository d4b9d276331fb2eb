/*
 * A bottom panel that sets the balance between the video's own sound and the music track, and
 * trims the music to a range. setVideoInfo loads the view's current volumes and audio range into
 * the slider and the clip view. It needs setMusicDuration to be called first, because the range
 * becomes fractions of that duration. Slider moves apply volumes at once, while range drags only
 * update startRatio, endRatio and the labels; onRightClick then writes the range back in
 * milliseconds.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.MusicClipView;

public class VolumeOpBar extends NormalOpBar implements SeekBar.OnSeekBarChangeListener, MusicClipView.RangeListener {
    private VideoImageShowView videoView;
    private SeekBar volumeSeekBar;
    private MusicClipView musicClipView;
    private View container;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * The music length in milliseconds; it stays 0 until setMusicDuration is called.
     */
    private int musicDuration;
    private float startRatio = 0f;
    private float endRatio = 1.0f;
    /**
     * Set when the music range is dragged, so that confirming replays the video with the new
     * range. resetState clears it.
     */
    private boolean userTracking = false;

    public VolumeOpBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_volume_opbar_layout, this, true);
        this.volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
        this.volumeSeekBar.setOnSeekBarChangeListener(this);
        this.musicClipView = (MusicClipView) findViewById(R.id.music_clip_view);
        this.musicClipView.setListener(this);
        this.container = findViewById(R.id.content_container);
        this.startTimeView = (TextView) findViewById(R.id.start_time);
        this.endTimeView = (TextView) findViewById(R.id.end_time);
        initListeners();
    }

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000.
     */
    public void setMusicDuration(int musicDuration) {
        this.musicDuration = musicDuration * 1000;
    }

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

    /**
     * Uses the same label spacing rules as the aspect panel. The times come from musicDuration, so
     * both labels read "00:00" until it is set.
     */
    private void updateLabels(float start, float end) {
        if (container == null || startTimeView == null || endTimeView == null) {
            return;
        }
        int startDx = (int) (container.getWidth() * start);
        int endDx = (int) (container.getWidth() * end) - endTimeView.getWidth();
        if (startTimeView.getWidth() + startDx >= endTimeView.getX()) {
            startDx = (int) (endTimeView.getX() - startTimeView.getWidth() - 10);
        }
        if (endDx <= startTimeView.getWidth() + startDx) {
            endDx = startTimeView.getWidth() + startDx + 10;
        }
        startTimeView.setX(startDx);
        endTimeView.setX(endDx);
        long startTime = (long) (musicDuration * start);
        long endTime = (long) (musicDuration * end);
        startTimeView.setText(formatTime((int) startTime));
        endTimeView.setText(formatTime((int) endTime));
    }

    /**
     * Cancelling resets the fractions and the tracking flag, but any volumes the slider already
     * applied stay in effect.
     */
    @Override
    protected void onLeftClick() {
        dismiss();
        resetState();
    }

    @Override
    protected void onRightClick() {
        // For example, 0.1 to 0.12 of 30000 ms is 600 ms, so the range is refused and the panel
        // stays open.
        if (((float) musicDuration) * (endRatio - startRatio) < 1000.0F) {
            ToastCompat.showToast(getContext(), "The music too short", Toast.LENGTH_SHORT);
            return;
        }
        if (videoView != null) {
            videoView.setmAudioEndTime((int) (((float) musicDuration) * this.endRatio));
            videoView.setAudioStartTime(((int) (((float) musicDuration) * this.startRatio)));
        }
        if (userTracking && videoView != null) {
            videoView.replay();
        }
        dismiss();
        resetState();
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.title_volume);
    }

    private void resetState() {
        userTracking = false;
        startRatio = 0f;
        endRatio = 1.0f;
    }

    /**
     * Progress 30 gives video 60 and music 100. Progress 80 gives video 100 and music 40. Progress
     * 50 gives 100 for both.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // left half lowers the video volume, right half lowers the music volume
            int videoVolume;
            int aacVolume;
            if (progress <= 50) {
                videoVolume = progress * 2;
                aacVolume = 100;
            } else {
                videoVolume = 100;
                aacVolume = 100 - (progress - 50) * 2;
            }
            if (videoView != null) {
                videoView.setVolume(videoVolume, aacVolume);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.play();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setVideoInfo(VideoImageShowView rtVideoView) {
        this.videoView = rtVideoView;
        if (videoView == null) {
            return;
        }
        float videoVolume = videoView.getVideoVolume();
        float aacVolume = videoView.getAudioVolume();
        // Reverses the slider mapping. Video 1.0 with music 0.4 gives 0.6 * 100 / 2 + 50 = 80.
        // Video 0.6 gives 60 / 2 = 30.
        int videoProgress = (videoVolume == 1.0f ? (int) ((1.0f - aacVolume) * 100f / 2f + 50f) : (int) (videoVolume * 100f) / 2);
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(videoProgress);
        }
        int startTime = rtVideoView.getmAudioStartTime();
        int endTime = rtVideoView.getmAudioEndTime();
        float startProgress;
        float endProgress;
        // With no music duration, the clip view and the fractions keep their defaults and no
        // division is done.
        if (this.musicDuration != 0) {
            startProgress = (float) startTime / musicDuration;
            endProgress = (float) endTime / musicDuration;
            musicClipView.setRange(startProgress, endProgress);
            this.startRatio = startProgress;
            this.endRatio = endProgress;
        }
    }

    /**
     * The second value is taken as the range end. Playback is paused while dragging, and nothing
     * reaches the video view until onRightClick.
     */
    @Override
    public void onRangeChanged(float start, float mid, boolean byLeft) {
        this.startRatio = start;
        this.endRatio = mid;
        userTracking = true;
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        updateLabels(start, mid);
    }
}
