/*
 * Draws a list of stickers, each a bitmap placed by its own matrix, once startRender has been
 * called. A touch picks the topmost shown sticker whose mapped bounds contain the finger and
 * reports the pick or a clear to the callback. Later moves translate that sticker's matrix or,
 * with two fingers, scale it.
 */
package org.nordavia.lib.sticker.drawonview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.nordavia.lib.stickerbase.core.StickerItem;
import org.nordavia.lib.stickerbase.listener.StickerCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer of stickers over the preview. A touch selects the topmost shown sticker
 * under the finger (or clears the selection), dragging moves it and a second finger's pinch scales
 * it; stickers are shown or hidden by id.
 */
public class DMStickerCanvasView extends View {
    /**
     * List order is drawing order, so the last item is drawn on top and is hit first.
     */
    protected final List<StickerItem> stickers = new ArrayList<>();
    /**
     * The sticker under the last down, or null; gestures move only this one and removeCurSticker
     * deletes it.
     */
    private StickerItem current;
    private StickerCallBack callBack;
    private boolean rendering;
    private float lastX;
    private float lastY;
    /** The distance of the two fingers of a pinch; 0 with one finger. */
    private float lastSpan;

    public DMStickerCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drawing starts with this call. */
    public void startRender() {
        // Until this call onDraw draws nothing, though getResultBitmap already works.
        rendering = true;
        invalidate();
    }

    public void onShow() {
        setVisibility(VISIBLE);
    }

    public void setStickerCallBack(StickerCallBack callBack) {
        this.callBack = callBack;
    }

    public void showSticker(int id) {
        setShown(id, true);
    }

    public void hideSticker(int id) {
        setShown(id, false);
    }

    /**
     * Every item with the id changes, so duplicate ids are shown or hidden together.
     */
    private void setShown(int id, boolean shown) {
        for (StickerItem item : stickers) {
            if (item.id == id) {
                item.visible = shown;
            }
        }
        invalidate();
    }

    /** Puts the sticker on top of the others. */
    public void addSticker(StickerItem item) {
        stickers.add(item);
        invalidate();
    }

    public void removeCurSticker() {
        if (current != null) {
            stickers.remove(current);
            current = null;
            invalidate();
        }
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /** The shown stickers on a transparent bitmap of the view's size; null before layout. */
    public Bitmap getResultBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // Drawn whether or not startRender was called; ARGB_8888 keeps untouched pixels
        // transparent.
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(result));
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rendering) {
            drawStickers(canvas);
        }
    }

    protected void drawStickers(Canvas canvas) {
        for (StickerItem item : stickers) {
            if (item.visible && item.getBitmap() != null && !item.getBitmap().isRecycled()) {
                canvas.drawBitmap(item.getBitmap(), item.matrix, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (callBack != null) {
                    callBack.onStickerStart();
                }
                // Each down picks anew; a miss leaves current null, which ends the gesture through
                // the false return.
                current = stickerAt(event.getX(), event.getY());
                if (callBack != null) {
                    if (current != null) {
                        callBack.onStickerSelected(current);
                    } else {
                        callBack.onStickerCleared();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The starting span for the pinch; later moves scale by the ratio to it.
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                // The remaining finger's index: with the first of two lifted, index 1 remains.
                // Returning here keeps the lifted finger's position from overwriting it below, so
                // the drag resumes without a jump.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                return current != null;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // A span growing from 100 to 120 scales by 1.2 around the fingers' midpoint;
                    // with a zero starting span the move falls back to translation.
                    if (event.getPointerCount() > 1 && lastSpan > 0) {
                        float span = span(event);
                        current.matrix.postScale(span / lastSpan, span / lastSpan,
                                (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        lastSpan = span;
                    } else {
                        current.matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    }
                    invalidate();
                    if (callBack != null) {
                        callBack.onStickerMove();
                    }
                }
                break;
            default:
                break;
        }
        // Saved for each event handled here, so each move is measured from the one before.
        lastX = event.getX();
        lastY = event.getY();
        // Returning false on a down without a sticker means no more events of that gesture arrive.
        return current != null;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private StickerItem stickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerItem item = stickers.get(i);
            if (!item.visible || item.getBitmap() == null) {
                continue;
            }
            RectF bounds = new RectF(0, 0, item.getBitmap().getWidth(), item.getBitmap().getHeight());
            // The mapped rectangle is axis-aligned, so a rotated sticker also counts as hit near
            // its corners outside the image.
            item.matrix.mapRect(bounds);
            if (bounds.contains(x, y)) {
                return item;
            }
        }
        return null;
    }
}
