/*
 * A panel for picking a background track for the video. A horizontal list offers imported music
 * plus the last pick from the music store; selecting one sets the volumes to 0 and 100, loops the
 * track and restarts playback. Store picks arrive as MusicChosenEvent over the EventBus, which is
 * registered in initView and unregistered in dismiss. The none button clears the selection and
 * reverses the volumes, tapping the selected item slides in a volume panel, and a seek bar shows
 * and controls the play position once setVideoInfo has wired it.
 */
package com.weldalin.rythmapp.widget2.opbar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import video.editor.core.operator.InputOperator;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.manager.MusicManager;
import com.weldalin.rythmapp.nm.MusicActivity;
import com.weldalin.rythmapp.nm.MusicChosenEvent;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.opbar.VolumeOpBar;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.nordavia.lib.util.DensityUtil;

public class MusicOpBar2 extends NormalOpBar implements
        VideoImageShowView.PlayTimeListener,
        MusicAdapter.OnMusicActionListener, View.OnClickListener {

    private PreViewSeekBar2 seekBar;
    private VideoImageShowView videoView;
    private FrameLayout fullTool;
    /**
     * The none button; setNoneView switches the style of its background and label.
     */
    private View noneButton;
    private View noneBackground;
    private TextView noneLabel;
    private MusicAdapter musicAdapter;
    /**
     * Music last picked from the list or the store, used for the volume panel's title and
     * duration.
     */
    private MusicEntity music;

    public MusicOpBar2(Context context) {
        super(context);
    }

    public MusicOpBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicOpBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds the view at full size on top of this panel's parent and slides it up from this panel's
     * height over 300 ms; it does nothing while the panel is detached.
     */
    private void slideInView(View view) {
        if (getParent() == null)
            return;
        ViewGroup.LayoutParams videoLayout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) getParent()).addView(view, videoLayout);
        TranslateAnimation inAnimation = new TranslateAnimation(0, 0,
                getHeight(), 0);

        inAnimation.setDuration(300);
        view.startAnimation(inAnimation);
    }

    /**
     * Builds the list from a fresh copy of the imported list, so inserting the stored pick does
     * not change the manager's own list.
     */
    private void initMusicList() {
        RecyclerView musicRecycler = (RecyclerView) findViewById(R.id.music_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        musicRecycler.setLayoutManager(layoutManager);

        // add decoration
        int itemSpace = DensityUtil.dip2px(getContext(), 15.0f);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(itemSpace, itemSpace, itemSpace);
        musicRecycler.addItemDecoration(spaceItemDecoration);


        List<MusicEntity> importedMusics = MusicManager.getInstance().getMusicList();
        List<MusicEntity> musics = new ArrayList<>();
        if (importedMusics != null)
            musics.addAll(importedMusics);
        // the last chosen music is kept under type 17 and shown second
        MusicEntity defaultMusic = MusicManager.getInstance().getMusic(17);
        if (defaultMusic != null) {
            // Index 1 needs at least one item already present, so an empty list takes the pick at
            // index 0.
            if (musics.size() > 0)
                musics.add(1, defaultMusic);
            else
                musics.add(defaultMusic);
        }
        musicAdapter = new MusicAdapter(getContext(), musics, musicRecycler);
        musicAdapter.setOnMusicActionListener(this);
        musicRecycler.setAdapter(musicAdapter);
    }

    /**
     * Stops play time callbacks and frees the seek bar's thumbnails; videoView must have been set
     * before this runs, since it is used without a check.
     */
    private void releaseSeekBar() {
        videoView.setPlayTimeListener(null);
        if (seekBar != null)
            seekBar.clearBitmaps();
    }

    /**
     * Both buttons dismiss, which also unregisters from the EventBus, and then release the seek
     * bar; the chosen music is left on the video.
     */
    @Override
    protected void onLeftClick() {
        this.dismiss();
        releaseSeekBar();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        releaseSeekBar();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.op_music_2, this, true);
        seekBar = (PreViewSeekBar2) findViewById(R.id.music_seek_bar);
        noneBackground = findViewById(R.id.none_background);
        noneLabel = (TextView) findViewById(R.id.none_label);
        noneButton = findViewById(com.google.android.gms.base.R.id.none);
        noneButton.setOnClickListener(this);

        initMusicList();
        initListeners();

        // Registration is wrapped so that a failure, such as registering the same object twice, is
        // only logged.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Balances the registration in initView; after this, store picks no longer reach the panel.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example: 5000 of 20000 ms places the seek ball at 0.25.
     */
    public void updateSeekBar(int curTimeMs, int totalTimeMs) {
        if (seekBar != null) seekBar.setSeekBarPosition((float) curTimeMs / totalTimeMs);
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.music);
    }

    /**
     * Runs on the main thread for a pick from the store. It remembers the pick under type 17 so
     * the next list build shows it, inserts it at position 1 of the current list and, with a video
     * attached, plays it between the event's start and end times in ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnMessageEvent(MusicChosenEvent event) {
        if (event == null || event.music == null)
            return;
        music = event.music;
        MusicManager.getInstance().putMusic(17, music);
        if (musicAdapter != null)
            musicAdapter.addMusic(1, event.music);
        if (videoView == null)
            return;
        videoView.setVolume(0, 100);
        videoView.setMusic(event.music.getUrl(), event.startMs, event.endMs);
        videoView.setCycleAudio(true);
        videoView.replay();
    }

    /**
     * The seek bar update is posted to the UI thread, where the total duration is read from the
     * operator when the update runs.
     */
    @Override
    public void onPlayTimeChanged(final int playMs) {
        if (videoView != null) {
            InputOperator inputOperator = videoView.getInputOperator();
            if (inputOperator == null)
                return;
            post(new Runnable() {
                @Override
                public void run() {
                    updateSeekBar(playMs, videoView.getInputOperator().getTotalDuration());
                }
            });
        }
    }

    public void setDefaultSeekBallPosition(float position) {
        if (seekBar != null)
            seekBar.setSeekBarPosition(position);
    }

    public void setFullTool(FrameLayout fullTool) {
        this.fullTool = fullTool;
    }

    @Override
    public void onMusicUpdated(int music, MusicEntity entity, int position, int total) {

    }

    /**
     * Plays the entry from 0 to its length; the multiplication by 1000 means getTime is in
     * seconds, so 30 becomes 30000 ms. Entries of any type other than 35 get their path from
     * MusicPathResolver.
     */
    @Override
    public void onMusicSelected(int position, MusicEntity entity) {
        if (entity == null) return;
        // Choosing a real track returns the none button to its normal style.
        setNoneView(false);
        music = entity;
        String musicUrl;
        // type 35 is played from its url as is
        if (entity.getType() == 35)
            musicUrl = entity.getUrl();
        else
            musicUrl = new MusicPathResolver(getContext()).getMusicPath(entity);
        if (videoView != null) {
            videoView.setVolume(0, 100);
            videoView.setMusic(musicUrl, 0, entity.getTime() * 1000);
            videoView.setCycleAudio(true);
            videoView.replay();
        }

        EventTracker.logEvent(getContext(), "Magic", "Music", entity.getName());
    }

    /**
     * Opens a volume panel for the current music on top of the parent; with no music chosen yet it
     * opens without a title or duration.
     */
    @Override
    public void onSelectedTapped() {
        VolumeOpBar volumeOpBar = new VolumeOpBar(getContext());
        if (music != null) {
            volumeOpBar.setTitle(music.getName());
            volumeOpBar.setMusicDuration(music.getTime());
        }
        volumeOpBar.setVideoInfo(videoView);
        slideInView(volumeOpBar);
    }

    /**
     * Starts the music store screen, whose pick comes back through OnMessageEvent; a launch
     * failure is logged, not thrown.
     */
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

    /**
     * True gives the none button its inverse background and label color, and false gives the
     * normal ones; it does nothing until initView has found the views.
     */
    public void setNoneView(boolean inverse) {
        if (noneBackground == null || noneLabel == null)
            return;
        if (inverse) {
            noneBackground.setBackgroundResource(R.drawable.bg_music_none_inverse);
            noneLabel.setTextColor(0xff477efd);
        } else {
            noneBackground.setBackgroundResource(R.drawable.bg_music_none);
            noneLabel.setTextColor(0xffe7ebfd);
        }
    }

    /**
     * Must follow initView. It wires play time updates and seek bar actions and fills the segments
     * from the input operator; without an operator only the reference is stored.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView == null || videoView.getInputOperator() == null)
            return;
        if (seekBar == null)
            return;
        videoView.setPlayTimeListener(this);
        seekBar.setActionListener(seekBarListener);
        seekBar.setSegments(ResourceListBuilder.create().buildItems(videoView.getInputOperator()),
                videoView.getTotalTimeMs());
    }


    /**
     * A seek pauses playback and then jumps to the fraction times the total duration; for example,
     * 0.25 of 20000 ms is 5000.
     */
    private PreViewSeekBar2.ActionListener seekBarListener = new PreViewSeekBar2.ActionListener() {
        @Override
        public void onSeek(float fraction, boolean fromUser) {
            if (videoView == null || videoView.getInputOperator() == null)
                return;
            if (videoView == null)
                return;
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            long totalTime = videoView.getTotalTimeMs();
            if (fromUser)
                videoView.seekTo((int) (fraction * totalTime), true);
            else
                videoView.seekTo((int) (fraction * totalTime), false);
        }

        @Override
        public void onSeekStart() {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    };

    /**
     * The none button clears the list selection, shows itself as selected, removes the music (null
     * url, end -1) and sets the volumes to 100 and 0, the reverse of the 0 and 100 used when music
     * plays.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.google.android.gms.base.R.id.none) {
            if (musicAdapter != null) {
                musicAdapter.clearSelection();
                setNoneView(true);
                if (videoView == null)
                    return;
                videoView.setMusic(null, 0, -1);
                videoView.setVolume(100, 0);
            }
        }
    }
}
