/*
 * Turns a GridView into a long-press drag reorderer. A press on a cell arms a delayed runnable,
 * and if the finger stays on that cell until it fires, the cell is hidden and a translucent
 * snapshot of it is added to the WindowManager to follow the finger. While dragging, each move
 * repositions the snapshot and maps the finger to a grid position; on a change it reports onSwitch
 * so the listener can reorder its data. A repeating runnable scrolls the grid while the finger is
 * in the top or bottom quarter. dispatchTouchEvent sees every event first and prepares the state
 * that both runnables and onTouchEvent read, and release or cancel removes the snapshot and shows
 * the cell again.
 */
package org.cynefen.slideshow.edit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class DragGridView extends GridView {

    /**
     * Touch-down point in grid coordinates; the long-press runnable places the snapshot from it.
     */
    private int downX;
    private int downY;
    /**
     * Latest finger point while dragging, written by onTouchEvent and read by scrollRunnable on
     * ticks between move events.
     */
    private int moveX;
    private int moveY;
    /**
     * Adapter position that currently holds the dragged item; updateDragPosition advances it as
     * the finger crosses cells, and stopDrag shows the child at it again.
     */
    private int dragPosition;

    // 正在拖拽
    private boolean isDragging = false;
    // "可疑的"拖拽 滑动GridView时会调用 dispatchTouchEvent(ev)和 onTouchEvent(ev)
    private View dragView = null;

    /**
     * Floating snapshot attached to the WindowManager; it is null whenever no drag image is on
     * screen, which onTouchEvent checks before consuming events.
     */
    private ImageView dragImageView;
    /**
     * Copy of the pressed cell's drawing cache, taken on every down that sets up a drag; the
     * previous copy is recycled first.
     */
    private Bitmap dragBitmap;
    private int statusBarHeight;
    /**
     * Distance from the cell's top-left corner to the touch point, so the snapshot keeps the grab
     * point under the finger.
     */
    private int pointToItemTop;
    private int pointToItemLeft;
    /**
     * Raw screen coordinate minus grid coordinate at touch-down; adding it converts grid
     * coordinates to screen coordinates for the window layout.
     */
    private int offsetY;
    private int offsetX;
    private Vibrator vibrator;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;

    /**
     * Set on each down to a quarter and three quarters of the grid height, e.g. a height of 800
     * gives 200 and 600.
     */
    private int upScrollBound;// 上滑动阀值
    private int downScrollBound;// 下滑动阀值

    private long dragResponseMs = 1000;// 拖拽响应时间 ms
    private Handler handler = new Handler();

    // 按下后 一定时间长按才会触发拖拽
    private Runnable longClickRunnable = new Runnable() {
        @Override
        public void run() {
            isDragging = true;// “可疑的”长按 转变为拖拽状态
            vibrator.vibrate(50);
            // Hiding the source cell leaves a gap while the snapshot, created at the down point,
            // stands in for it.
            dragView.setVisibility(GridView.INVISIBLE);
            createDragImage(dragBitmap, downX, downY);
        }
    };

    // 靠近顶部或底部滚动使用
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            int dragScrollSpeed;
            // Finger below the lower bound: a speed of -80 asks for the dragged cell to sit 80
            // pixels higher than now, so content scrolls toward later items, and the runnable
            // reposts itself every 25 ms while the finger stays in the band.
            if (moveY > downScrollBound) {
                dragScrollSpeed = -80;
                handler.postDelayed(scrollRunnable, 25);
            } else if (moveY < upScrollBound) {
                // Above the upper bound the cell is pushed 80 pixels lower, scrolling toward
                // earlier items.
                dragScrollSpeed = 80;
                handler.postDelayed(scrollRunnable, 25);
            } else {
                dragScrollSpeed = 0;
                // Between the bounds the loop ends.
                handler.removeCallbacks(scrollRunnable);
            }
            // Each tick rechecks the cell under the finger, since scrolling moves cells beneath a
            // still finger.
            updateDragPosition(moveX, moveY);
            // Child index is adapter position minus first visible position; null once the dragged
            // position is off screen, and then no scroll is issued.
            View v = getChildAt(dragPosition - getFirstVisiblePosition());
            if (null != v) {
                smoothScrollToPositionFromTop(dragPosition, v.getTop()
                        + dragScrollSpeed);
            }
        }
    };

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, because getStatusBarHeight casts it.
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
    }

    /**
     * 生成一个可以在WindowManager上移动、显示的位图
     *
     * @param downX  手按下后 在GridView内对应的坐标X
     * @param downY  手按下后 在GridView内对应的坐标Y
     */
    private void createDragImage(Bitmap bitmap, int downX, int downY) {
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Places the snapshot at the cell's top-left in screen terms: touch at local y 130 on a
        // cell whose top is 100, with raw y 430, gives 130 - 30 + 300 = 400, then the status bar
        // height is subtracted.
        dragLayoutParams.x = downX - pointToItemLeft + offsetX;
        dragLayoutParams.y = downY - pointToItemTop + offsetY - statusBarHeight;
        dragLayoutParams.alpha = 0.55f;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touch events keep going to the grid instead of the
        // overlay.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        // 初始化全局变量dragImageView
        dragImageView = new ImageView(getContext());
        // A missing or recycled bitmap yields an empty image view rather than an exception.
        if (bitmap != null && !bitmap.isRecycled()) {
            dragImageView.setImageBitmap(bitmap);

        } else {
            dragImageView.setImageBitmap(null);
        }

        windowManager.addView(dragImageView, dragLayoutParams);
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is taken as the status bar height; when it is 0 a
        // reflective lookup of the platform status_bar_height dimension is tried, and any failure
        // prints the trace and leaves 0.
        int statusBarHeight = frame.top;

        if (0 == statusBarHeight) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(
                        x);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * 判断点是否在View的内部
     */
    private boolean isPointInView(View view, int x, int y) {
        // Coordinates are in the parent grid's space and edges count as inside; a null view
        // contains no point.
        if (null == view) {
            return false;
        }
        int left = view.getLeft();
        int top = view.getTop();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Fires on every down that reaches the grid, before the long press decides whether
                // a drag starts.
                if (changeListener != null) {
                    changeListener.onDragStart();
                }

                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragPosition = pointToPosition(downX, downY);
                // A touch on no cell skips all drag setup and goes straight to the GridView.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    break;
                } else {
                    View tmpview = getChildAt(dragPosition
                            - getFirstVisiblePosition());
                    if (tmpview != null) {
                        // A cell whose tag parses to the last adapter index is never dragged; the
                        // tag must be a decimal String or the cast or parseInt throws.
                        if (tmpview.getTag() != null) {
                            if (Integer.parseInt((String) tmpview.getTag()) == getAdapter().getCount() - 1) {
                                break;
                            }
                        }
                    }
                }

                // The drag starts only if a release, cancel or move off the cell does not remove
                // this runnable within dragResponseMs.
                handler.postDelayed(longClickRunnable, dragResponseMs);
                dragView = getChildAt(dragPosition - getFirstVisiblePosition());

                pointToItemTop = downY - dragView.getTop();
                pointToItemLeft = downX - dragView.getLeft();

                offsetY = (int) (ev.getRawY() - downY);
                offsetX = (int) (ev.getRawX() - downX);

                upScrollBound = getHeight() / 4;
                downScrollBound = getHeight() * 3 / 4;

                // 保存按下项的截图 用作拖拽镜像
                dragView.setDrawingCacheEnabled(true);
                // The cache is copied because destroyDrawingCache follows; the copy survives as
                // the drag image.
                Bitmap bm = dragView.getDrawingCache();
                if (null != bm && !bm.isRecycled()) {
                    recycleBitmap(dragBitmap);
                    dragBitmap = Bitmap.createBitmap(bm);
                }
                dragView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancels a pending long press and stops any scroll loop.
                handler.removeCallbacks(longClickRunnable);
                handler.removeCallbacks(scrollRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                // These locals shadow the fields; before the long press fires, leaving the pressed
                // cell only cancels the pending drag.
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();
                if (!isPointInView(dragView, moveX, moveY)) {
                    handler.removeCallbacks(longClickRunnable);
                }
                break;
        }

        // Events always reach the GridView as well, so normal scrolling and clicks work until a
        // drag takes over in onTouchEvent.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a snapshot is showing, every event is consumed here so the GridView neither
        // scrolls nor clicks.
        if (isDragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // 停止拖拽 GridView项回弹至原位
                    stopDrag();
                    isDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    onDragMove(moveX, moveY);
                    break;
                default:
                    break;
            }
            return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 移动对应的 ImageView
     */
    private void onDragMove(int moveX, int moveY) {
        // Same placement rule as createDragImage, using the current point.
        dragLayoutParams.x = moveX - pointToItemLeft + offsetX;
        dragLayoutParams.y = moveY - pointToItemTop + offsetY
                - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        updateDragPosition(moveX, moveY);
        // Removing before posting keeps one scroll loop running instead of one per move event.
        handler.removeCallbacks(scrollRunnable);
        handler.post(scrollRunnable);
    }

    private void stopDrag() {

        View dragItem = getChildAt(dragPosition - getFirstVisiblePosition());
        // If the dragged cell has scrolled out of view there is no child to show, so the
        // listener's onDragEnd is called instead; it is not called when the child exists.
        if (dragItem != null) {
            dragItem.setVisibility(GridView.VISIBLE);
        } else {
            if (changeListener != null) {
                changeListener.onDragEnd();
            }
        }
        removeDragImage();
    }

    /**
     * 根据当前 的拖拽位置更新GridView
     */
    private void updateDragPosition(int moveX, int moveY) {
        int tempPosition = pointToPosition(moveX, moveY);
        // Nothing changes while the finger stays on the same cell or is over no cell.
        if (tempPosition != dragPosition
                && tempPosition != AdapterView.INVALID_POSITION) {

            View tmpview = getChildAt(tempPosition - getFirstVisiblePosition());
            if (tmpview != null) {
                if (tmpview.getTag() != null) {
                    // The last cell is never a drop target, by the same tag check as on touch
                    // down.
                    if (Integer.parseInt((String) tmpview.getTag()) == getAdapter().getCount() - 1) {
                        return;
                    }
                }
            }

            View moveView = getChildAt(tempPosition - getFirstVisiblePosition());
            if (moveView != null) {
                // The listeners in this package move the dragged entry to the target index, so
                // hiding the target keeps the gap under the finger and the old slot becomes
                // visible again.
                moveView.setVisibility(GridView.INVISIBLE);
            }
            View dragItem = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragItem != null) {
                dragItem.setVisibility(GridView.VISIBLE);
            }

            if (changeListener != null) {
                changeListener.onSwitch(dragPosition, tempPosition);
            }

            // Updated after the callback so onSwitch receives the old position as fromPos.
            dragPosition = tempPosition;
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 从界面上面移除拖动镜像
     */
    private void removeDragImage() {
        if (dragImageView != null) {
            // Nulling the reference makes a second call skip the window removal and stops
            // onTouchEvent from consuming events.
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
        // dragBitmap keeps its reference after recycling; recycleBitmap skips it if reached again.
        recycleBitmap(dragBitmap);
    }

    private DragChangeListener changeListener;

    /**
     * onDragStart fires on every touch down on the grid, onSwitch each time the drag enters
     * another cell, and onDragEnd only when a drag stops with the dragged cell off screen.
     */
    public interface DragChangeListener {

        void onDragStart();

        void onSwitch(int fromPos, int toPos);

        void onDragEnd();
    }

    /**
     * 设置拖拽响应时间
     *
     * @param dragResponseMs 拖拽响应时间 ms
     */
    public void setDragResponseMS(long dragResponseMs) {
        // Takes effect at the next touch down.
        this.dragResponseMs = dragResponseMs;
    }

    public void setOnChangeListener(DragChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
