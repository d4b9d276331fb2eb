/*
 * Extends RoundImageView with press tracking that tells an optional FingerActionListener when a
 * finger goes down and, once per press, when the press is abandoned. A press counts as abandoned
 * on first moving past twice the touch slop, on lifting, or on a cancel event. The handling
 * mirrors EffectItemGIFView's, and each event still goes to the superclass, whose result is
 * returned.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class EffectItemImageView extends RoundImageView {
    private int touchSlop;
    private float downX;
    private float downY;
    private boolean moved = false;
    private FingerActionListener fingerListener;

    public EffectItemImageView(Context context,
                               AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    public EffectItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    /**
     * touchSlop comes from the scaled configuration when a context exists, and from the deprecated
     * fixed constant otherwise.
     */
    private void initTouchSlop(Context context) {
        if (context == null) {
            touchSlop = ViewConfiguration.getTouchSlop();
        } else {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Clearing moved on each down lets this press send its own cancel report.
                moved = false;
                if (fingerListener != null) {
                    fingerListener.onFingerDown();
                }
                Log.e("tag", "action_down");
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float xx = event.getX() - downX;
                float yy = event.getY() - downY;
                // Movement in any direction is tested against twice the slop.
                if ((Math.abs(xx) > touchSlop * 2 || Math.abs(yy) > touchSlop * 2) && moved == false) {
                    moved = true;
                    if (fingerListener != null) {
                        fingerListener.onFingerCancel();
                    }
                    // Dropping the pressed state stops the view showing as pressed once the finger
                    // drifts away.
                    setPressed(false);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A lift is also reported as a cancel, so the listener hears onFingerCancel
                // whether or not the finger moved.
                if (moved == false) {
                    moved = true;
                    if (fingerListener != null) {
                        fingerListener.onFingerCancel();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (moved == false) {
                    moved = true;
                    if (fingerListener != null) {
                        fingerListener.onFingerCancel();
                    }
                }
                break;
            }

        }
        return super.onTouchEvent(event);
    }

    public void setFingerAction(FingerActionListener fingerAction) {
        this.fingerListener = fingerAction;
    }

    public interface FingerActionListener {
        void onFingerDown();

        void onFingerCancel();
    }
}
