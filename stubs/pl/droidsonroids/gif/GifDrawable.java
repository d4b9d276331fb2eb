/*
 * STAND-IN for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose decoder is a native
 * library built for Android only. It decodes the GIF with Glide's served decoder
 * (com.bumptech.glide.gifdecoder) and shows its frames one after another, each for its own delay.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Runnable {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    private Bitmap frame;
    // Plays this many times in all; 0 plays forever. The file's own count until set.
    private int loopCount;
    private int loops;
    private long nextFrameTime;
    private boolean running;
    private boolean scheduled;

    public GifDrawable(Resources res, int id) throws IOException {
        this(res.openRawResource(id));
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(assets.open(assetName));
    }

    public GifDrawable(String filePath) throws IOException {
        this(new FileInputStream(filePath));
    }

    private GifDrawable(InputStream input) throws IOException {
        try (InputStream in = input) {
            if (decoder.read(in, in.available()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                throw new IOException("not a readable GIF");
            }
        }
        decoder.advance();
        frame = decoder.getNextFrame();
        if (frame == null) {
            throw new IOException("GIF frame not decoded");
        }
        width = decoder.getWidth();
        height = decoder.getHeight();
        loopCount = decoder.getTotalIterationCount();
        nextFrameTime = SystemClock.uptimeMillis() + decoder.getNextDelay();
        running = decoder.getFrameCount() > 1;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /** Stops the animation and lets the frames go; draws nothing afterwards. */
    public void recycle() {
        running = false;
        unscheduleSelf(this);
        frame = null;
        decoder.clear();
    }

    /** Moves to the next frame, unless the last loop has ended; the next draw shows it. */
    @Override
    public void run() {
        scheduled = false;
        if (!running) {
            return;
        }
        if (decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1 && loopCount != 0 && ++loops >= loopCount) {
            running = false;
            return;
        }
        decoder.advance();
        frame = decoder.getNextFrame();
        nextFrameTime = SystemClock.uptimeMillis() + decoder.getNextDelay();
        invalidateSelf();
    }

    /** Draws the current frame and, while running, asks its view for the next one at its time. */
    @Override
    public void draw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        canvas.drawBitmap(frame, null, getBounds(), paint);
        if (running && !scheduled && getCallback() != null) {
            scheduled = true;
            scheduleSelf(this, nextFrameTime);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
