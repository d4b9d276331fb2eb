package org.cynefen.slideshow.sticker;

import org.nordavia.lib.sticker.core.StickerBaseRes;

/** A sticker on the timeline; its range is a fraction of the whole length, by default all of it. */
public class StickerData {
    public int id;
    public int type;
    public StickerBaseRes res;
    public float startRatio = 0.0f;
    public float endRatio = 1.0f;

    public boolean isShownAt(float ratio) {
        return ratio >= startRatio && ratio <= endRatio;
    }
}
