package org.nordavia.lib.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from the assets or from files; null when the image can't be read.
 */
public class BitmapLoader {

    public static Bitmap loadFromAssets(Resources resources, String path) {
        try (InputStream in = resources.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadFromFile(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}
