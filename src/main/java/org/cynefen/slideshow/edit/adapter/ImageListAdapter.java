/*
 * Keeps the slide list it is given along with two selections: curSelect, an index used outside
 * multi-select, and selectList, the slides toggled in multi-select. Taps go through onItemClick,
 * which changes one selection depending on the mode and redraws. getSelectList hands callers a new
 * list built from whichever selection applies. Because getView binds one extra cell past the
 * slides, every index check compares with srcList.size() before calling srcList.get.
 */
package org.cynefen.slideshow.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.cynefen.slideshow.utils.VideoImageRes;
import org.videoplus.musicvideo.slideshowtemp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the slide grid: number and length of each slide, a delete button, and the current
 * slide (or, in multi-select, the selected slides) highlighted. Each cell is tagged with its
 * position as a String, which DragGridView reads; after the slides comes a last "+" cell, which
 * DragGridView neither drags nor drops on.
 */
public class ImageListAdapter extends BaseAdapter {
    public interface OnDeleteListener {
        void onDelete(int pos);
    }

    private final Context context;
    private List<VideoImageRes> srcList;
    /**
     * Holds slide objects rather than indexes, so a selection follows its slide when the order
     * changes; remove and contains match slides by equals.
     */
    private final List<VideoImageRes> selectList = new ArrayList<>();
    private boolean multiSelect;
    /**
     * -1 means no current slide; setCurSelect stores any index unchecked, so readers must check
     * its range.
     */
    private int curSelect = -1;
    private OnDeleteListener deleteListener;

    public ImageListAdapter(Context context) {
        this.context = context;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public void setSrcList(List<VideoImageRes> srcList) {
        this.srcList = srcList;
        // Only the multi-select slides are dropped; curSelect keeps its old index, and
        // getSelectList checks that index against the new size.
        selectList.clear();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void clearSelect() {
        selectList.clear();
    }

    public void selectAll() {
        selectList.clear();
        if (srcList != null) {
            selectList.addAll(srcList);
        }
    }

    public List<VideoImageRes> getSelectList() {
        // Outside multi-select the answer is the current slide alone while its index is in range.
        // Otherwise it is a copy of selectList: with curSelect 5 and only 3 slides, the
        // multi-select list comes back instead.
        if (!multiSelect && srcList != null && curSelect >= 0 && curSelect < srcList.size()) {
            List<VideoImageRes> single = new ArrayList<>();
            single.add(srcList.get(curSelect));
            return single;
        }
        return new ArrayList<>(selectList);
    }

    /** Returns whether the current slide changed. */
    public boolean setCurSelect(int pos) {
        // Nothing is redrawn here, so a caller that gets true must refresh the grid itself.
        if (pos == curSelect) {
            return false;
        }
        curSelect = pos;
        return true;
    }

    /** A tap toggles the slide's selection in multi-select, else makes it the current slide. */
    public void onItemClick(View view, int position) {
        if (srcList == null || position < 0 || position >= srcList.size()) {
            return;
        }
        if (multiSelect) {
            VideoImageRes res = srcList.get(position);
            // remove returns false when the slide was not selected, so one call both tests and
            // unselects, and a second tap undoes the first.
            if (!selectList.remove(res)) {
                selectList.add(res);
            }
        } else {
            curSelect = position;
        }
        notifyDataSetChanged();
    }

    private boolean isSelected(int position) {
        // The size check comes first so that the "+" cell never reaches srcList.get.
        return position < srcList.size()
                && (multiSelect ? selectList.contains(srcList.get(position)) : position == curSelect);
    }

    @Override
    public int getCount() {
        // One more than the slides, for the trailing "+" cell; zero before any list is set.
        return srcList == null ? 0 : srcList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Null for the "+" cell.
        return position < srcList.size() ? srcList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_image_list, parent, false);
        // Set on every bind because a recycled view still carries the tag of its last position.
        cell.setTag(String.valueOf(position));
        TextView label = cell.findViewById(R.id.item_label);
        boolean slide = position < srcList.size();
        // Shows the 1-based number and the duration divided by 1000: for the first slide, a
        // duration of 2500 gives "1\n2.5s".
        label.setText(slide ? (position + 1) + "\n" + srcList.get(position).getShowDuration() / 1000f + "s" : "+");
        cell.setBackgroundColor(isSelected(position) ? 0xFFFF1199 : 0xFF444444);
        cell.findViewById(R.id.item_delete).setVisibility(slide ? View.VISIBLE : View.GONE);
        // A new listener on each bind makes the click report the position this view shows now, not
        // one it showed before recycling. deleteListener is read at click time, so a listener set
        // later still applies.
        cell.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(position);
                }
            }
        });
        return cell;
    }
}
