package org.cynefen.slideshow.sticker;

import java.util.ArrayList;
import java.util.List;

/** The stickers of the edited video, in the order they were added. */
public class StickerManager {
    private static StickerManager instance;
    private final List<StickerData> stickers = new ArrayList<>();
    private int progress;

    /** The manager shared by the sticker bars when the preview has none of its own. */
    public static synchronized StickerManager getInstance() {
        if (instance == null) {
            instance = new StickerManager();
        }
        return instance;
    }

    public void add(StickerData data) {
        stickers.add(data);
    }

    public StickerData findById(int id) {
        for (StickerData data : stickers) {
            if (data.id == id) {
                return data;
            }
        }
        return null;
    }

    public int getCount() {
        return stickers.size();
    }

    public StickerData getSticker(int index) {
        return stickers.get(index);
    }

    public int getCount(int type) {
        return ofType(type).size();
    }

    /** The index-th sticker of a type. */
    public StickerData getSticker(int index, int type) {
        List<StickerData> list = ofType(type);
        return index < list.size() ? list.get(index) : null;
    }

    private List<StickerData> ofType(int type) {
        List<StickerData> list = new ArrayList<>();
        for (StickerData data : stickers) {
            if (data.type == type) {
                list.add(data);
            }
        }
        return list;
    }

    public void removeSticker(int index) {
        if (index >= 0 && index < stickers.size()) {
            stickers.remove(index);
        }
    }

    /** The frame time in ms that the preview shows. */
    public void updateProgress(int ms) {
        progress = ms;
    }

    public void release() {
        stickers.clear();
    }
}
