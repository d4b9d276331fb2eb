/*
 * Callbacks a list's owner receives when an item is clicked or long-clicked, or its holder is
 * detached.
 */
package com.cynefen.slideshow.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemActionListener {
    void onItemClick(RecyclerView.ViewHolder holder, int position);

    void onItemDetached(RecyclerView.ViewHolder holder);

    void onItemLongClick(RecyclerView.ViewHolder holder, int position);
}
