/*
 * An ImageView that shows every image with rounded corners of a radius read from XML. Each setter
 * turns its input into a RoundedBitmapDrawable: bitmaps are wrapped directly, and other drawables
 * are first rendered into a bitmap. setImageDrawable passes through anything already rounded, so
 * its own recursive call ends after one step. Drawables with no intrinsic size fall back to the
 * view's size, and onLayout retries them once the view has been measured.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.weldalin.rythmapp.R;

public class RoundImageView extends AppCompatImageView {

    /**
     * Radius in pixels. A value of 0 or less turns rounding off in setImageDrawable, but not in
     * setImageBitmap.
     */
    float cornerRadius;

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // Reads the first attribute of the styleable as a dimension. Without the attribute it
        // defaults to 0, which means no rounding.
        cornerRadius = array.getDimension(0, 0);
        array.recycle();
        // The super constructor may already have set an image from XML while cornerRadius was
        // still 0, which left it unrounded. Setting it again now rounds it.
        setImageDrawable(getDrawable());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-runs the rounding when the size changes, so a drawable that was set unrounded because
        // it had no size yet is now rounded at the view's new width and height.
        if (changed) setImageDrawable(getDrawable());
    }

    @Override
    public void setImageResource(int id) {

        Drawable d = getContext().getResources().getDrawable(id);
        // A drawable without a positive intrinsic size cannot be rendered here, so
        // setImageDrawable handles it and may use the view's size instead.
        if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setImageDrawable(d);
            return;
        }
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // This path rounds the image even when cornerRadius is 0, because the result is already a
        // RoundedBitmapDrawable and skips the radius check.
        RoundedBitmapDrawable mDr = RoundedBitmapDrawableFactory.create(
                getResources(), b);
        mDr.setCornerRadius(cornerRadius);
        setImageDrawable(mDr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is wrapped without being copied or rescaled, and its corners use the current
        // cornerRadius.
        RoundedBitmapDrawable mDr = RoundedBitmapDrawableFactory.create(
                getResources(), bm);
        mDr.setCornerRadius(cornerRadius);
        setImageDrawable(mDr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Passes through null, drawables that are already rounded, and the case where rounding is
        // off. Only other drawables are rendered into a bitmap.
        if (drawable == null
                || drawable instanceof RoundedBitmapDrawable
                || cornerRadius <= 0) {
            super.setImageDrawable(drawable);
        } else {
            // Each axis uses the intrinsic size when it is positive, else the view's current size.
            // A ColorDrawable in a 100x50 view therefore becomes a 100x50 bitmap.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
            // Without a usable size the drawable is set unrounded until layout gives a size.
            if (width > 0 && height > 0) {
                drawable.setBounds(0, 0, width, height);
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawable.draw(new Canvas(b));

                RoundedBitmapDrawable mDr = RoundedBitmapDrawableFactory.create(
                        getResources(), b);
                mDr.setCornerRadius(cornerRadius);
                // Calls back into this method with a RoundedBitmapDrawable, which the first branch
                // hands to the superclass.
                setImageDrawable(mDr);
            } else {
                super.setImageDrawable(drawable);
            }
        }
    }
}
