/*
 * A horizontal strip of music choices with a separate "none" option, built from an inflated
 * layout. Its list is a copy of MusicManager's current music list, with one fixed entry added as
 * the second item. Adapter callbacks and taps on "none" update the none option's look and pass the
 * result on to a MusicSelectListener. Picking a track passes on that entry. Tapping "none" passes
 * on null through onMusicSelected. Opening the store calls onNoneSelected.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.base.R;
import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.manager.MusicManager;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;

public class CameraMusicBar extends RelativeLayout implements MusicAdapter.OnMusicActionListener, View.OnClickListener {

    private MusicAdapter adapter;
    private MusicSelectListener musicListener;

    private View noneBackground;
    private TextView noneLabel;

    public CameraMusicBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraMusicBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {

        // Inflates the layout before looking up any views, because the none views and the list all
        // live in it.
        LayoutInflater.from(context).inflate(2131493162, this, true);

        noneBackground = findViewById(2131297155);
        noneLabel = findViewById(2131297156);

        // Only the view with id none gets this listener, and onClick checks for that id.
        findViewById(R.id.none).setOnClickListener(this);

        setupList();
    }

    private void setupList() {
        RecyclerView recyclerView = findViewById(2131297075);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Uses 15 dp, converted to pixels, for each of the three spacing arguments of the item
        // decoration.
        int offset = DensityUtil.dip2px(getContext(), 15);
        recyclerView.addItemDecoration(new SpaceItemDecoration(offset, offset, offset));

        List<MusicEntity> selectedMusics = MusicManager.getInstance().getMusicList();
        // Works on a new list, so inserting the default entry leaves MusicManager's list
        // unchanged. A null list from the manager gives an empty list here.
        List<MusicEntity> items = new ArrayList<>();
        if (selectedMusics != null) items.addAll(selectedMusics);

        // Insert as the second item, or as the only one when the list is empty
        MusicEntity defaultMusic = MusicManager.getInstance().getMusic(19);
        if (defaultMusic != null) {
            if (items.size() > 0) {
                // For a manager list of [A, B], the adapter gets [A, default, B]. Nothing checks
                // whether the default entry is already present, so it can appear twice.
                items.add(1, defaultMusic);
            } else {
                items.add(defaultMusic);
            }
        }

        // The adapter gets the merged list and the RecyclerView, and setDefaultBg passes it a
        // resource id.
        adapter = new MusicAdapter(getContext(), items, recyclerView);
        adapter.setDefaultBg(2131623936);
        adapter.setOnMusicActionListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onMusicSelected(int lastIndex, MusicEntity item) {
        // A null item is ignored, and lastIndex is not used.
        if (item == null) return;
        setNoneView(false);
        if (musicListener != null) musicListener.onMusicSelected(item);
    }

    /**
     * Updates to an item's state and taps on the selected item need no change in this bar.
     */
    @Override
    public void onMusicUpdated(int index, MusicEntity item, int allStates, int selectState) {

    }

    @Override
    public void onSelectedTapped() {

    }

    /**
     * Opening the store clears the "none" highlight, then reports onNoneSelected instead of a null
     * track.
     */
    @Override
    public void onStoreOpened() {
        setNoneView(false);
        if (musicListener != null) musicListener.onNoneSelected();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.none) {
            if (adapter != null) {
                adapter.clearSelection();
                setNoneView(true);
                // Clears the adapter's selection before highlighting "none" and reporting null as
                // the chosen music.
                if (musicListener != null) musicListener.onMusicSelected(null);
            }
        }
    }

    public void setMusicListener(MusicSelectListener musicListener) {
        this.musicListener = musicListener;
    }

    /**
     * Switches only the background resource and text colour. Nothing happens when either view was
     * not found in the layout.
     */
    public void setNoneView(boolean selected) {

        if (noneBackground != null && noneLabel != null) {
            if (selected) {
                noneBackground.setBackgroundResource(2131624022);
                noneLabel.setTextColor(0xFFFF1199);
            } else {
                noneBackground.setBackgroundResource(2131624021);
                noneLabel.setTextColor(0xFF333333);
            }
        }
    }

    public interface MusicSelectListener {
        void onNoneSelected();
        void onMusicSelected(MusicEntity music);
    }
}
