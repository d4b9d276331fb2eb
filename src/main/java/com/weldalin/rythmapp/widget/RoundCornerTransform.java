/*
 * A Glide bitmap transformation that redraws each decoded bitmap with rounded corners of a fixed
 * radius. Glide calls transform with a pool to draw into, and roundBitmap paints the source
 * through a shader onto a same-sized ARGB_8888 bitmap. updateDiskCacheKey feeds a constant id and
 * the radius into Glide's cache key, so results with different radii are cached separately.
 */
package com.weldalin.rythmapp.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class RoundCornerTransform extends BitmapTransformation {

    /**
     * Constant identity bytes hashed first into every cache key, so this transformation's cached
     * output stays apart from that of other transformations.
     */
    private static final byte[] ID_BYTES = "com.weldalin.rythmapp.utils.GlideRoundTransform".getBytes(Key.CHARSET);

    private float radius = 8.0f;

    public RoundCornerTransform(float radius) {
        super();
        this.radius = radius;
    }

    /**
     * Returns null for a null source. The result always keeps the source's width and height, so
     * outWidth and outHeight play no part.
     */
    private Bitmap roundBitmap(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Reuses a pooled bitmap of the same size when the pool offers one, and creates a new
        // bitmap only when it returns null.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        // The clamped shader maps source pixels one to one onto the rect, so only the corner arcs
        // are left transparent. For example, a radius of 8 removes a quarter circle of 8 px at
        // each corner.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            messageDigest.update(ID_BYTES);
            messageDigest.update(ByteBuffer.allocate(4).putInt((int)radius).array());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Passes the bitmap Glide has already decoded straight through to the rounding.
        return roundBitmap(pool, toTransform);
    }
}
