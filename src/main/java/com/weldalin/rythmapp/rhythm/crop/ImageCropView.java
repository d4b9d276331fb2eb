/*
 * Decodes a photo at reduced size and draws it fitted to the view, with a 9:16 frame and the area
 * outside it dimmed. A drag slides the frame within the bitmap, and OK renders the framed pixels
 * into a JPEG in the cache folder. The frame is kept in bitmap pixels; onDraw and onTouchEvent
 * both map it to the screen through fit(), so picture, shades and drag agree at any view size.
 * setImgPath must succeed first; until then drawing, dragging and cropping do nothing.
 */
package com.weldalin.rythmapp.rhythm.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldalin.rythmapp.R;

import java.io.File;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the photo with a 9:16 frame that a finger moves over it; OK writes the framed part as a
 * JPEG (at most 1080 wide) and tells its path, then the view closes.
 */
public class ImageCropView extends FrameLayout {

    public interface CropListener {
        void onCropped(String croppedPath);
    }

    /**
     * Width over height of the frame, 0.5625.
     */
    private static final float ASPECT = 9f / 16f;

    private Bitmap bitmap;
    private CropListener listener;
    /** The frame in the bitmap's pixels. */
    private final RectF frame = new RectF();
    /**
     * Shared by onDraw and crop; onDraw changes its colour, style and stroke width and puts the
     * style back to FILL at the end.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Previous touch point in view pixels, stored on every event so the first MOVE is measured
     * from the DOWN.
     */
    private float lastX, lastY;

    public ImageCropView(Context context) {
        super(context);
        // A ViewGroup skips onDraw unless this is cleared.
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        TextView ok = new TextView(context);
        ok.setText(R.string.rhythm2_crop_ok);
        ok.setTextColor(0xFFFFC400);
        ok.setBackgroundColor(0xFF202020);
        ok.setPadding(48, 24, 48, 24);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        // The button is a clickable child, so touches on it go to the button and do not drag the
        // frame.
        addView(ok, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setImgPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving keeps both sides at least 1080. For
        // example, 4000x3000 gives 2 (2000x1500), since 4000/4 is under 1080.
        while (options.outWidth / (options.inSampleSize * 2) >= 1080
                && options.outHeight / (options.inSampleSize * 2) >= 1080) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        bitmap = decode(path, options);
        // A file that can't be opened or decoded leaves bitmap null and the frame unchanged.
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // Largest centred 9:16 frame in the bitmap. For 2000x1500, fw = min(2000, 843.75) = 843.75
        // and fh = 1500; for 1080x2400, fw = 1080 and fh = 1920.
        float fw = Math.min(w, h * ASPECT), fh = fw / ASPECT;
        frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        invalidate();
    }

    /**
     * Returns null on any failure; with inJustDecodeBounds set it also returns null and only fills
     * the options' sizes.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setiCropV(CropListener listener) {
        this.listener = listener;
    }

    public void close() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Scale and offset that fit the bitmap into the view: {scale, left, top}. */
    private float[] fit() {
        // One scale for both axes, with the leftover space split evenly. A 1080x1920 view and a
        // 2000x1500 bitmap give scale 0.54, left 0, top 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        return new float[]{scale, (getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0, which would make the scale 0 and the stroke width
        // infinite.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float[] f = fit();
        canvas.save();
        canvas.translate(f[1], f[2]);
        canvas.scale(f[0], f[0]);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, bitmap.getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, bitmap.getWidth(), frame.bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Divided by the scale so the outline stays 3 screen pixels wide.
        paint.setStrokeWidth(3 / f[0]);
        canvas.drawRect(frame, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float scale = fit()[0];
            // Finger movement in view pixels, divided by the scale, gives bitmap pixels.
            float dx = (event.getX() - lastX) / scale, dy = (event.getY() - lastY) / scale;
            // Clamps the move so the frame stays inside the bitmap. With left 578 and right 1422
            // in a 2000-wide bitmap, dx stays within -578..578.
            dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
            dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        // Returning true claims the gesture, so the later MOVE events arrive.
        return true;
    }

    /** Writes the framed part to the app's cache folder and tells its path. */
    void crop() {
        if (bitmap == null) {
            return;
        }
        Rect src = new Rect();
        frame.round(src);
        // Caps the width at 1080 and derives the height from the aspect: an 844-wide frame gives
        // 844x1500, a 1080x1920 one stays 1080x1920.
        int outW = Math.min(1080, src.width());
        int outH = Math.round(outW / ASPECT);
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, src, new Rect(0, 0, outW, outH), paint);
        File file = new File(getContext().getCacheDir(), "rhythm_crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception e) {
            e.printStackTrace();
            // On a write failure no path is reported and the view stays open.
            return;
        } finally {
            // Runs on success and failure alike, freeing the copy once it is compressed.
            out.recycle();
        }
        if (listener != null) {
            listener.onCropped(file.getPath());
        }
        close();
    }
}
