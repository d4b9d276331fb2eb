/*
 * Feeds each intercepted event to a GestureDetector. Its listener finds the child under the touch
 * point through the RecyclerView kept from the last event, then reports that holder and its
 * adapter position to the ItemActionListener.
 */
package com.cynefen.slideshow.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's items into ItemActionListener calls. The events
 * still reach the items.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final ItemActionListener listener;
    private final GestureDetector detector;
    /**
     * Set on every intercepted event; until the first one arrives, holderUnder finds nothing.
     */
    private RecyclerView recyclerView;

    private class ItemGestureListener extends NoOpGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            RecyclerView.ViewHolder holder = holderUnder(e);
            if (holder != null) {
                // getAdapterPosition can return -1 (NO_POSITION) while the adapter is updating, so
                // receivers must check the position; BaseRecyclerAdapter.getItem returns null for
                // it.
                listener.onItemClick(holder, holder.getAdapterPosition());
            }
            return holder != null;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            RecyclerView.ViewHolder holder = holderUnder(e);
            if (holder != null) {
                listener.onItemLongClick(holder, holder.getAdapterPosition());
            }
        }
    }

    public RecyclerItemTouchListener(Context context, ItemActionListener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(context, new ItemGestureListener());
    }

    private RecyclerView.ViewHolder holderUnder(MotionEvent e) {
        View child = recyclerView == null ? null : recyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? null : recyclerView.getChildViewHolder(child);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        recyclerView = rv;
        detector.onTouchEvent(e);
        // Returning false means this listener never takes over the gesture, so scrolling and the
        // items' own clicks keep working alongside these callbacks.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
