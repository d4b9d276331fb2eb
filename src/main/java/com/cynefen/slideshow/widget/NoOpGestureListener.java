/*
 * Implements GestureListener with no behaviour. onShowPress does nothing, and onDown,
 * onSingleTapUp, onScroll and onFling each return false for any event they get.
 */
package com.cynefen.slideshow.widget;

import android.view.MotionEvent;

class NoOpGestureListener implements GestureListener {
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
