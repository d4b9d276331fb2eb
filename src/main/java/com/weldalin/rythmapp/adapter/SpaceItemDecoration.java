/*
 * Gives every item the horizontal gap on its left and the vertical gap on top. Only the adapter's
 * last item also gets the edge gap on its right.
 */
package com.weldalin.rythmapp.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Gaps of a list: left of each item, above each item, and after the last one. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int edge;

    public SpaceItemDecoration(int horizontal, int vertical, int edge) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // NO_POSITION (-1) for a view that is being removed, so such a view matches the last index
        // only when the count is 0.
        int position = parent.getChildAdapterPosition(view);
        outRect.left = horizontal;
        outRect.top = vertical;
        if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
            outRect.right = edge;
        }
    }
}
