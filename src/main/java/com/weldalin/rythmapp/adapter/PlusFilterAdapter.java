/*
 * Shows groups of PlusFilterRes as an expandable list inside one RecyclerView. Each group appears
 * as a title row built from its first entry. At most one group, selectedGroup, is open at a time,
 * and its remaining entries are inserted as rows right after its title. When group g with n
 * entries is open, rows g+1 through g+n-1 are its children and every later row is a group shifted
 * down by n-1. Group clicks expand, collapse or switch groups with range notifications and report
 * onGroupExpanded. Child icons use a 150 ms hold timer to report onItemSelected and
 * onSelectionCleared.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.EffectItemImageView;
import com.weldalin.rythmapp.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.resource.OnBitmapLoadedListener;
import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;

public class PlusFilterAdapter extends RecyclerView.Adapter {

    /**
     * Entry 0 of each group is its title row and entries 1 onward are its children, so every group
     * needs at least one entry.
     */
    List<ArrayList<PlusFilterRes>> groups;
    PlusFilterListener listener;
    /**
     * -1 means no group is open. Otherwise it holds the adapter position of the open group's title
     * row, which equals that group's index.
     */
    int selectedGroup = -1;
    private Context context;
    /**
     * Loaded once from assets and handed to every asynchronous icon load as the image to show
     * meanwhile.
     */
    private final Bitmap placeholderBitmap;
    /**
     * The two view-type values only need to differ from each other; onCreateViewHolder compares
     * against them.
     */
    private int typeTitle = 256;
    private int typeItem = 512;

    public PlusFilterAdapter(Context context, List<ArrayList<PlusFilterRes>> groups) {
        this.groups = groups;
        this.context = context;
        placeholderBitmap = BitmapLoader.loadFromAssets(context.getResources(), "filter/mm.png");
    }

    /**
     * Only opens a group while all groups are collapsed, and it does not call the listener. For
     * example, with group sizes [3, 4], expandGroup(1) inserts 3 rows starting at position 2.
     */
    public void expandGroup(int groupIndex) {
        if (selectedGroup == -1 && groupIndex < groups.size()) {
            selectedGroup = groupIndex;
            // n-1 rows are inserted because entry 0 is already shown as the group's own row.
            notifyItemRangeInserted(selectedGroup + 1, groups.get(selectedGroup).size() - 1);
        }
    }

    // True for group rows, false for the children shown below the expanded group
    private boolean isGroupPosition(int position) {
        // For example, with selectedGroup 1 and a group of 4 entries, positions 0, 1 and 5 onward
        // are groups, and positions 2 to 4 are children.
        return selectedGroup == -1 || position <= selectedGroup || position > selectedGroup + groups.get(selectedGroup).size() - 1;
    }

    public void setListener(PlusFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Collapsed, the count is the number of groups. Expanded, the open group's n-1 children
        // are added, so 5 groups with group 2 holding 4 entries gives 8 rows.
        if (this.selectedGroup == -1) {
            if (groups != null) {
                return groups.size();
            }
        } else {
            if (groups != null) {
                return groups.size() + groups.get(selectedGroup).size() - 1;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isGroupPosition(position)) {
            return typeTitle;
        } else {
            return typeItem;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder parent, int position) {
        PlusFilterRes res;
        TextView text;
        if (isGroupPosition(position)) {
            // Group rows after the open group are shifted back by its child count. For example,
            // with selectedGroup 1 holding 4 entries, position 5 maps to group 5 - 3 = 2.
            res = (selectedGroup != -1 && position > selectedGroup) ? groups.get(position - (groups.get(selectedGroup).size() - 1)).get(0) : groups.get(position).get(0);
            // A holder of the wrong type makes the bind return without setting any text.
            if (res != null && parent instanceof PlusFilterGroupHolder) {
                com.bumptech.glide.Glide.with(context).load("file:///android_asset/" + res.getIconName()).into(((PlusFilterGroupHolder) parent).icon);
                text = ((PlusFilterGroupHolder) parent).title;
            } else {
                return;
            }
        } else {
            // position - selectedGroup gives entry index 1 to n-1. For example, position 2 with
            // selectedGroup 1 gives entry 1.
            res = groups.get(selectedGroup).get(position - selectedGroup);
            if (res != null && parent instanceof PlusFilterItemHolder) {
                final PlusFilterRes boundItem = res;
                ((PlusFilterItemHolder) parent).boundRes = boundItem;
                // boundRes records which resource the holder shows. Type 1 icons load
                // asynchronously with the placeholder, types 2 and 3 come from assets through
                // Glide, and other types leave the icon as it was.
                if (res.getResType() == 1) {
                    res.getAsyncIconBitmap(new OnBitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            // The bitmap is applied only if the holder still shows the same
                            // resource, so a holder rebound before the load finishes keeps its
                            // newer image. Null and recycled bitmaps are skipped.
                            if (bitmap != null && !bitmap.isRecycled() && ((PlusFilterItemHolder) parent).boundRes == boundItem) {
                                ((PlusFilterItemHolder) parent).icon.setImageBitmap(bitmap);
                            }
                        }
                    }, placeholderBitmap, context);
                } else if (res.getResType() == 2 || res.getResType() == 3) {
                    com.bumptech.glide.Glide.with(context)
                            .load("file:///android_asset/" + res.getIconName()).into(((PlusFilterItemHolder) parent).icon);
                }
                text = ((PlusFilterItemHolder) parent).title;
            } else {
                return;
            }
        }
        text.setText(res.getName());
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == typeTitle) {
            View view = LayoutInflater.from(context).inflate(2131493166, parent, false);
            return new PlusFilterGroupHolder(view);
        }
        if (type == typeItem) {
            View view = LayoutInflater.from(context).inflate(2131493167, parent, false);
            return new PlusFilterItemHolder(view);
        }
        return null;
    }

    class PlusFilterGroupHolder extends RecyclerView.ViewHolder {

        TextView title;
        RoundImageView icon;

        public PlusFilterGroupHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.item_plus_filter_title);
            icon = (RoundImageView) view.findViewById(R.id.item_plus_filter_icon);

            // Handles expanding a collapsed list, collapsing the open group, or switching to
            // another group.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = getAdapterPosition();
                    if (selectedGroup == -1) {
                        selectedGroup = index;
                        notifyItemRangeInserted(selectedGroup + 1, groups.get(selectedGroup).size() - 1);
                        if (listener == null) return;
                    } else {
                        // Clicking the open group's row collapses it and returns without calling
                        // the listener.
                        if (index == selectedGroup) {
                            selectedGroup = -1;
                            notifyItemRangeRemoved(index + 1, groups.get(index).size() - 1);
                            return;
                        }
                        // ls is the old open group and le is its child count. Its children are
                        // removed first, and a target below it moves up by le. For example, with
                        // ls 1 holding 4 entries, a click at position 6 becomes group 3.
                        int ls = selectedGroup, le = groups.get(ls).size() - 1;
                        // Cleared before the removal is announced, so the adapter already reports
                        // the collapsed layout at that point.
                        selectedGroup = -1;
                        notifyItemRangeRemoved(ls + 1, le);
                        index = index <= ls ? index : index - le;
                        selectedGroup = index;
                        notifyItemRangeInserted(selectedGroup + 1, groups.get(selectedGroup).size() - 1);
                        if (listener == null) return;
                    }
                    // Reached after expanding or switching, with the index of the newly opened
                    // group.
                    listener.onGroupExpanded(selectedGroup);
                }
            });
        }

    }

    class PlusFilterItemHolder extends RecyclerView.ViewHolder {

        TextView title;
        EffectItemImageView icon;
        /**
         * The resource most recently bound to this holder, compared in the asynchronous icon
         * callback.
         */
        PlusFilterRes boundRes;

        public PlusFilterItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_plus_filter_item_title);
            icon = (EffectItemImageView) view.findViewById(R.id.item_plus_filter_item_icon);

            icon.setFingerAction(new PlusFilterTouchListener(this, PlusFilterAdapter.this, view));
        }

        class PlusFilterTouchListener implements EffectItemImageView.FingerActionListener {
            public PlusFilterTouchListener(PlusFilterItemHolder holder, PlusFilterAdapter adapter, View view) {
                this.holder = holder;
                this.view = view;
                this.adapter = adapter;
                this.isCancelled = false;
                this.isLongPressed = false;
            }

            final PlusFilterItemHolder holder;
            final PlusFilterAdapter adapter;
            boolean isCancelled;
            boolean isLongPressed;
            final View view;

            @Override
            public void onFingerDown() {
                this.isCancelled = false;
                // Every finger-down posts a new runnable. A cancel only sets isCancelled, which
                // the runnable checks when it runs 150 ms later.
                view.postDelayed(new PlusFilterPressRunnable(this), 150);
            }

            @Override
            public void onFingerCancel() {
                holder.title.setPressed(false);
                isCancelled = true;
                // onSelectionCleared is sent only if the hold timer had already marked a long
                // press.
                if(adapter.listener != null && isLongPressed){
                    adapter.listener.onSelectionCleared();
                }
                isLongPressed = false;
            }

            class PlusFilterPressRunnable implements Runnable {
                final PlusFilterTouchListener touchListener;

                PlusFilterPressRunnable(PlusFilterTouchListener touchListener) {
                    this.touchListener = touchListener;
                }

                @Override
                public void run() {
                    if (!this.touchListener.isCancelled && touchListener.adapter.listener != null) {
                        // The flag is set before the position checks, so a later cancel still
                        // reports onSelectionCleared even if one of those checks returns early.
                        touchListener.isLongPressed = true;
                        int index = touchListener.holder.getAdapterPosition();

                        // NO_POSITION is returned while the holder is not bound to a current
                        // adapter position, for example during a layout change.
                        if (index == RecyclerView.NO_POSITION) {
                            return;
                        }

                        // A child press counts only while a valid group is open.
                        if (touchListener.adapter.selectedGroup < 0 || touchListener.adapter.selectedGroup >= touchListener.adapter.groups.size()) {
                            return;
                        }

                        // This uses the same mapping as binding: position 3 with selectedGroup 1
                        // gives entry 2 of that group.
                        int childIndex = index - touchListener.adapter.selectedGroup;

                        if (childIndex < 0 || childIndex >= touchListener.adapter.groups.get(touchListener.adapter.selectedGroup).size()) {
                            return;
                        }

                        touchListener.holder.title.setPressed(true);
                        touchListener.adapter.listener.onItemSelected(touchListener.adapter.groups.get(touchListener.adapter.selectedGroup).get(childIndex));
                    }
                }
            }
        }
    }

    /**
     * onGroupExpanded reports a newly opened group. onItemSelected and onSelectionCleared report
     * the start and end of a hold on a child.
     */
    public interface PlusFilterListener {
        public void onGroupExpanded(int group);
        public void onItemSelected(PlusFilterRes item);
        public void onSelectionCleared();
    }
}
