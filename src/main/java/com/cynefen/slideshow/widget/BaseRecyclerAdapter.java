/*
 * Keeps its own list, which setData fills and insert and removeItem change, and tells the
 * RecyclerView about each change. getItem, getDataCount and size all read that one list.
 */
package com.cynefen.slideshow.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, one view per item.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseRecyclerAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView, boolean isItem) {
            super(itemView);
        }
    }

    /** Null when the position is out of range. */
    public T getItem(int position) {
        // Guards against RecyclerView.NO_POSITION (-1) and against stale positions from views that
        // are being removed.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getDataCount() {
        return items.size();
    }

    public int size() {
        return getDataCount();
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    public void setData(List<T> data) {
        items.clear();
        // The list is copied, so later changes to the caller's list do not reach the adapter. A
        // null list throws.
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void insert(T item, int index) {
        items.add(index, item);
        // index must be between 0 and size inclusive; any other value throws before a notification
        // is sent.
        notifyItemInserted(index);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
