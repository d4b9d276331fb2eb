package com.cynefen.slideshow.sticker;

import android.content.Context;
import android.util.AttributeSet;

import org.nordavia.lib.sticker.drawonview.DMStickerCanvasView;

/** The slideshow's sticker layer; it is redrawn whenever the slideshow's time moves on. */
public class GifStickerCanvasView extends DMStickerCanvasView {
    private int time;

    public GifStickerCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int time) {
        this.time = time;
        invalidate();
    }
}
