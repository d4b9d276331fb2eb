package com.weldalin.rythmapp.nm;

import com.cynefen.videoeditor.material.store.music.MusicEntity;

/**
 * Posted on the EventBus when a track of the store is chosen, with its range in milliseconds.
 */
public class MusicChosenEvent {

    public MusicEntity music;
    public int startMs;
    public int endMs;
    public int type;

    public MusicChosenEvent(int startMs, int endMs, MusicEntity music) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.music = music;
    }
}
