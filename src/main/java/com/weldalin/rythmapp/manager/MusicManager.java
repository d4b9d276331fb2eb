package com.weldalin.rythmapp.manager;

import android.content.Context;

import com.cynefen.videoeditor.material.store.music.MusicEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The music strips' list: the store entry first (its album is the asset music/store.png), then
 * each bundled track, one asset folder music/&lt;name&gt;/ holding an .mp3 and icon.png. The music
 * a screen last chose is kept under that screen's key.
 */
public class MusicManager {

    private static final MusicManager INSTANCE = new MusicManager();
    private final List<MusicEntity> musics = new ArrayList<>();
    private final Map<Integer, MusicEntity> chosen = new ConcurrentHashMap<>();

    public static MusicManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        musics.clear();
        MusicEntity store = new MusicEntity();
        store.setName("Store");
        store.setAlbum("music/store.png");
        store.setType(34);
        musics.add(store);
        try {
            for (String entry : context.getAssets().list("music")) {
                for (String file : context.getAssets().list("music/" + entry)) {
                    String path = "music/" + entry + "/" + file;
                    if (path.endsWith(".mp3")) {
                        String folder = path.substring(0, path.lastIndexOf('/'));
                        MusicEntity music = new MusicEntity();
                        music.setName(path.substring(folder.length() + 1, path.length() - 4));
                        music.setAlbum(folder + "/icon.png");
                        music.setUrl(path);
                        music.setType(34);
                        // a bundled track's length in seconds is the asset time.txt beside it
                        try (Scanner time = new Scanner(context.getAssets().open(folder + "/time.txt"))) {
                            music.setTime(time.nextInt());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        musics.add(music);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<MusicEntity> getMusicList() {
        return new ArrayList<>(musics);
    }

    public MusicEntity getMusic(int key) {
        return chosen.get(key);
    }

    public void putMusic(int key, MusicEntity music) {
        if (music != null) {
            chosen.put(key, music);
        }
    }
}
