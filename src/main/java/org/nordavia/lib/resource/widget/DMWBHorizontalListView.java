/*
 * Lays the adapter's items side by side in one row, each as tall as the strip, and scrolls them by
 * shifting a pixel offset. A GestureDetector fed from dispatchTouchEvent turns drags into offset
 * changes and taps into item clicks, and the adapter's observer rebuilds every child when the data
 * changes. The offset only shifts children in onLayout, after onMeasure has sized them.
 */
package org.nordavia.lib.resource.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A horizontal strip of the adapter's views, as tall as the strip, scrolled by dragging; a tap on
 * a cell reports it to the OnItemClickListener. Every cell is built (the strips are short).
 */
public class DMWBHorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int offset;
    private final GestureDetector gestures;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public DMWBHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive dx and reveals later items.
                scrollStrip((int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Only x is tested because each child fills the strip's height; the child
                    // index equals the adapter position since rebuild adds one child per item, in
                    // order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        offset = 0;
        rebuild();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void rebuild() {
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // convertView is always null, so no view is reused.
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            // Items without layout params get wrap-content width and full height; adding in layout
            // skips a layout request per child, and one requestLayout follows the loop.
            addViewInLayout(child, -1, params != null ? params
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
        }
        requestLayout();
    }

    private void scrollStrip(int dx) {
        // Measured widths, not positions: several drags can come before the next layout.
        int content = 0;
        for (int i = 0; i < getChildCount(); i++) {
            content += getChildAt(i).getMeasuredWidth();
        }
        // Clamps to 0..content minus width: with content 1000 and width 400, an offset of 550 plus
        // 100 becomes 600; content narrower than the strip stays at 0.
        offset = Math.max(0, Math.min(offset + dx, content - getWidth()));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            // A fixed width in the params is used exactly; WRAP_CONTENT and MATCH_PARENT are
            // negative and get the child's natural width.
            child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Starts left of the view by the offset, so offset 600 puts the seventh 100-pixel cell at
        // x 0.
        int x = -offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // onDown returns true, so the detector claims every down and children never receive it;
        // super only sees events the detector returns false for.
        return gestures.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }
}
