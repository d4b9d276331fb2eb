package com.cynefen.videoeditor.theme.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An effect of the picker: its name, thumbnail asset, asset folder and whether it is locked (1).
 */
public class EffectItem {

    public String name;
    public String thumbPath;
    public String folder;
    public int locked;

    /** A new bitmap on each call (the adapter recycles the one it showed); null if unreadable. */
    public Bitmap loadThumbnail(Context context) {
        try (InputStream in = context.getAssets().open(thumbPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
