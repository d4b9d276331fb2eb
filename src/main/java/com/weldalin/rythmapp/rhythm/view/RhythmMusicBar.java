/*
 * Shows a horizontal MusicAdapter over a copy of MusicManager's track list, initialising the
 * manager first when its list is empty. While attached to a window the bar is registered on the
 * default EventBus. A MusicChosenEvent inserts the chosen track at position 1 and, if a listener
 * is set, reports the track's index in musics along with the event's start and end. setRhythmMusic
 * gives its listener to both the adapter and this bar.
 */
package com.weldalin.rythmapp.rhythm.view;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.manager.MusicManager;
import com.weldalin.rythmapp.nm.MusicChosenEvent;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom panel of the music: the store entry and the bundled tracks (MusicManager). A track
 * chosen in the store (MusicChosenEvent) joins the list and is told as onMusicUpdated with its
 * place in the list.
 */
public class RhythmMusicBar extends NormalOpBar {

    private MusicAdapter adapter;
    private List<MusicEntity> musics;
    private MusicAdapter.OnMusicActionListener listener;

    public RhythmMusicBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_rhythm_particle, this, true);
        RecyclerView list = findViewById(R.id.rv_music);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // The manager is initialised only when its list is empty, so later panels reuse the loaded
        // list.
        if (MusicManager.getInstance().getMusicList().isEmpty()) {
            MusicManager.getInstance().init(context);
        }
        // The list is copied, so this bar holds its own list apart from MusicManager's. The copy
        // goes to the adapter and is later searched in onMusicChosen.
        musics = new ArrayList<>(MusicManager.getInstance().getMusicList());
        adapter = new MusicAdapter(context, musics, list);
        list.setAdapter(adapter);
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
        dismiss();
    }

    /** Hears the store's choice while shown, also while the store is open over the screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow. EventBus throws when the same subscriber
        // registers twice, so registration follows attach and detach.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setRhythmMusic(MusicAdapter.OnMusicActionListener listener) {
        this.listener = listener;
        adapter.setOnMusicActionListener(listener);
    }

    public void setCurSelectedPos(int position) {
        // Rebinds all items so the previously selected one is redrawn too.
        adapter.setSelectedPos(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Delivered on the main thread, so the adapter can be changed here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicChosen(MusicChosenEvent event) {
        // Events without a track are ignored.
        if (event == null || event.music == null) {
            return;
        }
        // The track is inserted at position 1, so whatever sits at position 0 stays first.
        adapter.addMusic(1, event.music);
        if (listener != null) {
            // The index comes from musics after the insert and is found by equals.
            listener.onMusicUpdated(musics.indexOf(event.music), event.music, event.startMs, event.endMs);
        }
    }
}
