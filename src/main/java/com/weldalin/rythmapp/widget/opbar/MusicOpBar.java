/*
 * Lets the user pick background music for the video. A horizontal list shows the stored music,
 * with the last store pick inserted at index 1. Choosing an item, or a MusicChosenEvent posted
 * over EventBus after the store screen, sets that track on the video view with setVolume(0, 100),
 * loops it and restarts playback. The none button clears the music and calls setVolume(100, 0).
 * setVideoInfo links play time to the seek bar, and dismiss unregisters the panel from EventBus.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.manager.MusicManager;
import com.weldalin.rythmapp.nm.MusicActivity;
import com.weldalin.rythmapp.nm.MusicChosenEvent;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.widget.PreViewSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.nordavia.lib.util.DensityUtil;

public class MusicOpBar extends NormalOpBar implements VideoImageShowView.PlayTimeListener, MusicAdapter.OnMusicActionListener, View.OnClickListener {

    private PreViewSeekBar seekBar;

    private VideoImageShowView videoView;
    private FrameLayout fullTool;
    private MusicAdapter listAdapter;
    /**
     * Music chosen last from the list or the store; its name and time are passed to the volume
     * panel.
     */
    private MusicEntity selectedMusic;
    /**
     * Views of the none option; setNoneView restyles them.
     */
    private TextView noneText;
    private View noneView;
    private View noneContainer;
    /**
     * Maps a 0..1 fraction to a time in the first input's span, endMs - startMs, or durationMs
     * when that span is not positive; for example, a span of 8000 and fraction 0.5 seek to 4000.
     */
    private PreViewSeekBar.ActionListener seekListener = new PreViewSeekBar.ActionListener() {
        @Override
        public void onSeek(float poistion, boolean isSeek) {
            if (videoView == null || videoView.getInputOperator() == null) {
                return;
            }
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();

                }
            }

            InputRes curRes = videoView.getInputOperator().getInputRes(0);
            if (curRes == null) {
                return;
            }
            long duration = curRes.endMs - curRes.startMs;
            if (duration <= 0) {
                duration = curRes.durationMs;
            }
            int time = (int) (duration * poistion);
            if (isSeek) {
                videoView.seekTo(time, true);
            } else {
                videoView.seekTo(time, false);

            }


        }

        @Override
        public void onSeekBegin() {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }

        }
    };

    /**
     * The base constructor runs initView, including EventBus registration, before this class's
     * field initializers, so seekListener is not yet set during initView.
     */
    public MusicOpBar(Context context) {
        super(context);
    }

    public MusicOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds the view to this panel's parent at full size and slides it up from this panel's height
     * over 300 ms; nothing is shown while this panel is detached.
     */
    private void slideInView(View view) {
        if (getParent() != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) getParent()).addView(view, params);
            Animation animation = new TranslateAnimation(0, 0, getHeight(), 0);
            animation.setDuration(300);
            view.startAnimation(animation);
        }
    }

    private void initMusicList() {
        RecyclerView listView = (RecyclerView) findViewById(R.id.music_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        int space = DensityUtil.dip2px(getContext(), 15);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space, space, space);
        listView.addItemDecoration(decoration);
        List<MusicEntity> list = MusicManager.getInstance().getMusicList();
        // Works on a copy so that inserting the store pick leaves the manager's list untouched;
        // for example, [A, B] with pick P becomes [A, P, B].
        List<MusicEntity> musics = new ArrayList<>();
        if (list != null) {
            musics.addAll(list);
        }
        // the music picked from the store goes right after the first entry
        MusicEntity choosed = MusicManager.getInstance().getMusic(18);
        if (choosed != null) {
            if (musics.size() > 0) {
                musics.add(1, choosed);
            } else {
                musics.add(choosed);
            }
        }
        listAdapter = new MusicAdapter(getContext(), musics, listView);
        listAdapter.setOnMusicActionListener(this);
        listView.setAdapter(listAdapter);

    }

    @Override
    public void onMusicUpdated(int id, MusicEntity item, int max, int current) {

    }

    /**
     * Stops the play time callbacks and frees the thumbnail bitmaps; the chosen music stays set on
     * the video view.
     */
    private void resetPlayback() {
        videoView.setPlayTimeListener(null);
        if (seekBar != null) {
            seekBar.recycleBitmaps();
        }

    }

    @Override
    protected void onLeftClick() {
        dismiss();
        resetPlayback();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        resetPlayback();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_music_list, this, true);
        seekBar = (PreViewSeekBar) findViewById(R.id.music_time_bar);
        noneContainer = findViewById(R.id.none_container);
        noneText = (TextView) findViewById(R.id.none_text);
        noneView = findViewById(R.id.none);
        noneView.setOnClickListener(this);
        initMusicList();
        initListeners();
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().unregister(this);


    }

    /**
     * Same fraction as in the magic panel; for example, 2000 of 8000 gives 0.25.
     */
    public void updateSeekBar(int curPositoon, int countDuration) {
        if (seekBar != null) {
            float position = curPositoon / (float) countDuration;
            seekBar.setSeekBarPosition(position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnMessageEvent(MusicChosenEvent event) {
        if (event != null && event.music != null) {
            selectedMusic = event.music;
            MusicManager.getInstance().putMusic(18, selectedMusic);
            if (listAdapter != null) {
                listAdapter.addMusic(1, event.music);
            }
            if (videoView != null) {
                videoView.setVolume(0, 100);
                videoView.setMusic(event.music.getUrl(), event.startMs, event.endMs);
                videoView.setCycleAudio(true);
                videoView.replay();
            }

        }
    }

    @Override
    public void onSelectedTapped() {
        VolumeOpBar bar = new VolumeOpBar(getContext());
        if (selectedMusic != null) {
            bar.setTitle(selectedMusic.getName());
            bar.setMusicDuration(selectedMusic.getTime());
        }
        bar.setVideoInfo(videoView);
        slideInView(bar);
    }

    @Override
    public void onStoreOpened() {
        setNoneView(false);
        try {
            Context context = getContext();
            if (context != null) {
                context.startActivity(new Intent(context, MusicActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.music);
    }

    @Override
    public void onPlayTimeChanged(final int progress) {
        if (videoView == null || videoView.getInputOperator() == null) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                updateSeekBar(progress, videoView.getInputOperator().getTotalDuration());
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.none) {
            if (listAdapter != null) {
                listAdapter.clearSelection();
                setNoneView(true);
                if (videoView != null) {
                    videoView.setMusic(null, 0, -1);
                    videoView.setVolume(100, 0);
                }
            }
        }
    }

    public void setDefaultSeekBallPosition(float position) {
        if (seekBar != null) {
            seekBar.setSeekBarPosition(position);
        }
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    /**
     * true applies the selected background and text color and false the default ones; it does
     * nothing before initView has found the views.
     */
    public void setNoneView(boolean useSelected) {
        if (noneContainer == null || noneText == null) {
            return;
        }
        if (useSelected) {
            noneContainer.setBackgroundResource(R.drawable.music_selected_bg);
            noneText.setTextColor(0xFF477EFD);
        } else {
            noneContainer.setBackgroundResource(R.drawable.music_default_bg);
            noneText.setTextColor(0xFFE7EBFD);

        }
    }

    public void setVideoInfo(VideoImageShowView view) {
        videoView = view;
        if (videoView == null || videoView.getInputOperator() == null || seekBar == null) {
            return;
        }

        videoView.setPlayTimeListener(this);

        seekBar.setActionListener(seekListener);
        InputRes curRes = videoView.getInputOperator().getInputRes(0);

        if (curRes != null && curRes.type == 0) {
            seekBar.loadVideo(curRes.path, curRes.durationMs);
        }

    }

    @Override
    public void onMusicSelected(int index, MusicEntity item) {
        if (item == null) {
            return;
        }
        setNoneView(false);
        selectedMusic = item;
        String path;
        if (item.getType() == 0x23) {
            path = item.getUrl();
        } else {
            MusicPathResolver resolver = new MusicPathResolver(getContext());
            path = resolver.getMusicPath(item);

        }
        if (videoView != null) {
            videoView.setVolume(0, 100);
            videoView.setMusic(path, 0, item.getTime() * 1000);
            videoView.setCycleAudio(true);
            videoView.replay();
        }
        EventTracker.logEvent(getContext(),"Magic", "Music", item.getName());


    }
}
