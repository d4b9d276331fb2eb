package com.weldalin.rythmapp.rhythm.effect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A beat-reactive overlay. Each effect works out its own state (where it is, its size, angle,
 * alpha and colour) from the time and the music in onUpdate; draw paints that state as one shape.
 */
public abstract class Effect {

    protected static final int CIRCLE = 0, RECT = 1, RING = 2, FRAME = 3, TEXT = 4;

    /** Centre in parts of the frame, 0..1. */
    protected float x = 0.5f, y = 0.5f;
    /** 1 is a tenth of the frame's shorter side (a third of its width for TEXT). */
    protected float scale = 1f;
    protected float alpha = 1f;
    protected float rotation;
    protected int color = 0xFFFFFFFF;
    protected int shape = CIRCLE;
    protected String text;
    /** 1 on a beat, then fading by a tenth each update. */
    protected float pulse;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param time  seconds since the start of the music range
     * @param level loudness of the music, 0..about 1.4
     * @param beat  true on the update that follows a beat
     */
    public final void update(float time, float level, boolean beat) {
        pulse = beat ? 1f : pulse * 0.9f;
        onUpdate(time, level, beat);
    }

    protected abstract void onUpdate(float time, float level, boolean beat);

    public void draw(Canvas canvas, int width, int height) {
        float cx = x * width, cy = y * height;
        float size = scale * Math.min(width, height) * 0.1f;
        paint.setColor(color);
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
        paint.setStyle(shape == RING || shape == FRAME ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(Math.max(2f, size * 0.15f));
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        switch (shape) {
            case RECT:
                canvas.drawRect(new RectF(cx - size, cy - size / 2, cx + size, cy + size / 2), paint);
                break;
            case FRAME:
                canvas.drawRect(0, 0, width, height, paint);
                break;
            case TEXT:
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(size * 1.5f);
                canvas.drawText(text, cx, cy, paint);
                break;
            default:
                canvas.drawCircle(cx, cy, size, paint);
        }
        canvas.restore();
    }

    public float getScale() {
        return scale;
    }
}
