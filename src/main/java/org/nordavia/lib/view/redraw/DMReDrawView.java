/*
 * Base Android view that smooths its shared paint and offers prebuilt Porter-Duff modes for
 * subclasses to composite with. On each draw pass it stores the current width, height and a
 * full-view rect, then hands the canvas to the subclass's drawContent.
 */
package org.nordavia.lib.view.redraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public abstract class DMReDrawView extends View {
    protected Paint paint = new Paint();
    protected PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    protected PorterDuffXfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    protected PorterDuffXfermode xorMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
    protected PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    protected PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    protected PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    protected Rect bounds = new Rect();
    public DMReDrawView(Context context, AttributeSet set) {
        super(context, set);
        initPaint();
    }


    public DMReDrawView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    /**
     * Subclasses paint here; viewWidth, viewHeight and bounds already hold this pass's size.
     */
    abstract public void drawContent(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        // Read on every pass, so a resize is picked up; until the first draw these fields stay 0.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        bounds.set(0, 0, viewWidth, viewHeight);
        drawContent(canvas);
    }

}
