package org.cynefen.lib.filter.gpu.gifsticker;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The GIF sticker groups: each assets folder gif/&lt;group&gt;/ is a group of its .gif files. */
public class GifStickerManager {
    private static final String ROOT = "gif";
    private static GifStickerManager instance;

    public static synchronized GifStickerManager getInstance() {
        if (instance == null) {
            instance = new GifStickerManager();
        }
        return instance;
    }

    /** Every group starts with its first sticker, which the list shows as the group. */
    public List<ArrayList<PlusGifRes>> loadGifStickers(Context context) {
        List<ArrayList<PlusGifRes>> groups = new ArrayList<>();
        try {
            for (String group : context.getAssets().list(ROOT)) {
                ArrayList<PlusGifRes> items = new ArrayList<>();
                String[] files = context.getAssets().list(ROOT + "/" + group);
                Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".gif")) {
                        String path = ROOT + "/" + group + "/" + file;
                        items.add(new PlusGifRes(file, path, path, 0, null));
                    }
                }
                if (!items.isEmpty()) {
                    groups.add(items);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return groups;
    }

    /** Adds the stickers of a downloaded group, found in its header's folder, after the header. */
    public void loadGifGroup(ArrayList<PlusGifRes> group, Context context) {
        File[] files = new File(group.get(0).getDataPath()).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().endsWith(".gif")) {
                group.add(new PlusGifRes(file.getName(), file.getPath(), file.getPath(), 1, null));
            }
        }
    }
}
