/*
 * Declares the callbacks of GestureDetector.OnGestureListener, except onLongPress, with the same
 * signatures, for widgets in this package.
 */
package com.cynefen.slideshow.widget;

import android.view.MotionEvent;

/**
 * Gesture callbacks of the slideshow widgets.
 */
interface GestureListener {

    boolean onDown(MotionEvent motionEvent);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    void onShowPress(MotionEvent motionEvent);

    boolean onSingleTapUp(MotionEvent motionEvent);

    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
