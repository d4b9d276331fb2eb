package com.weldalin.rythmapp.rhythm.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.weldalin.rythmapp.rhythm.particle.bean.ParticleData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * An emitter of sprites. The base moves, ages and fades the sprites; each style decides in onUpdate
 * when and where new ones are emitted and how the living ones move.
 */
public abstract class ParticleBase {

    /** One sprite; places and speeds are in parts of the frame (per second). */
    protected static class Dot {
        public float x, y, vx, vy, size, alpha = 1f, life, age, rotation;
    }

    protected final Context context;
    protected Bitmap bitmap;
    protected ParticleData data;
    protected final List<Dot> dots = new ArrayList<>();
    protected final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float lastTime = -1f;
    private float alpha = 1f;

    public ParticleBase(Context context) {
        this.context = context;
    }

    public void setData(ParticleData data) {
        this.data = data;
    }

    /**
     * @param time  seconds since the start of the music range
     * @param angle degrees, turning with the time
     * @param alpha loudness of the music, 0..1, used as the sprites' opacity
     * @param beat  true on the update that follows a beat
     */
    public void update(float time, float angle, float alpha, boolean beat) {
        float dt = lastTime < 0 || time < lastTime ? 0f : time - lastTime;
        lastTime = time;
        this.alpha = 0.4f + 0.6f * Math.max(0f, Math.min(1f, alpha));
        for (Iterator<Dot> it = dots.iterator(); it.hasNext(); ) {
            Dot d = it.next();
            d.age += dt;
            d.x += d.vx * dt;
            d.y += d.vy * dt;
            if (d.life > 0 && d.age >= d.life) {
                it.remove();
            } else if (d.life > 0) {
                d.alpha = 1f - d.age / d.life;
            }
        }
        onUpdate(time, angle, alpha, beat);
    }

    protected abstract void onUpdate(float time, float angle, float alpha, boolean beat);

    /** How many sprites one emission gives: the data's count, else 8. */
    protected int count() {
        return data != null && data.getCount() > 0 ? data.getCount() : 8;
    }

    protected Dot emit(float x, float y, float vx, float vy, float life) {
        Dot d = new Dot();
        d.x = x;
        d.y = y;
        d.vx = vx;
        d.vy = vy;
        d.life = life;
        d.size = 0.03f + 0.03f * random.nextFloat();
        dots.add(d);
        return d;
    }

    public void draw(Canvas canvas, int width, int height) {
        float unit = Math.min(width, height);
        for (Dot d : dots) {
            paint.setAlpha((int) (255 * alpha * Math.max(0f, d.alpha)));
            float cx = d.x * width, cy = d.y * height, r = d.size * unit;
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.save();
                canvas.rotate(d.rotation, cx, cy);
                canvas.drawBitmap(bitmap, null, new RectF(cx - r, cy - r, cx + r, cy + r), paint);
                canvas.restore();
            } else {
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha((int) (255 * alpha * Math.max(0f, d.alpha)));
                canvas.drawCircle(cx, cy, r, paint);
            }
        }
    }
}
