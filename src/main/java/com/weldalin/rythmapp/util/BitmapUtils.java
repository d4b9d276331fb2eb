/*
 * Decodes a bitmap from the app's assets. Try-with-resources closes the stream whether or not
 * decoding works.
 */
package com.weldalin.rythmapp.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapUtils {

    /** The asset's bitmap, or null when it can't be read. */
    public static Bitmap loadBitmap(Resources res, String assetPath) {
        try (InputStream in = res.getAssets().open(assetPath)) {
            // decodeStream itself returns null for data it cannot decode, so null also comes back
            // without an exception.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
