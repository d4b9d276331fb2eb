/*
 * An image view that routes any exception or error thrown during drawing to reportDrawError
 * instead of letting it escape its onDraw.
 */
package org.cynefen.slideshow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MyImageView extends AppCompatImageView {


    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String location;
    private String name;

    /**
     * Called when drawing fails.
     */
    public void reportDrawError(){
        getContext();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Throwable rather than Exception is caught, so Errors raised while the superclass paints
        // are absorbed too, and the failure ends this frame's drawing inside this view.
        try
        {
            super.onDraw(canvas);
        }
        catch (Throwable th)
        {
            reportDrawError();
        }
    }

    public void setLocation(String location){
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }


}
