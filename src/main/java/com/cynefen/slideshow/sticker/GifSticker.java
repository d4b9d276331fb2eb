package com.cynefen.slideshow.sticker;

import org.nordavia.lib.sticker.core.StickerBaseRes;

/** An animated GIF sticker; source type 0 reads it from the assets, others from a file. */
public class GifSticker extends StickerBaseRes {
    private final String gifPath;
    private final int sourceType;
    private final String gifInfo;

    public GifSticker(int id, String gifPath, int sourceType, int width, int height, String gifInfo) {
        this.id = id;
        this.gifPath = gifPath;
        this.sourceType = sourceType;
        this.width = width;
        this.height = height;
        this.gifInfo = gifInfo;
    }

    public String getGifPath() {
        return gifPath;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getGifInfo() {
        return gifInfo;
    }
}
