/*
 * Shows every ToolType value as a row of tool buttons, each a sixth of the screen wide, and
 * reports the tapped tool to a listener. The enum's declaration order is the display order. Each
 * constant carries the icon and title resources bound to its row.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;

import org.nordavia.lib.util.DensityUtil;

public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ToolViewHolder> {

    private OnToolSelectedListener listener;
    private Context context;
    /**
     * values() returns the constants in declaration order: MAGIC at position 0 through EDIT at
     * position 6.
     */
    private ToolType[] tools = ToolType.values();
    private boolean selectable = false;

    public ToolAdapter(Context context) {
        this.context = context;
    }

    public void setOnToolSelectedListener(OnToolSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ToolViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_tool, parent, false));
    }

    @Override
    public void onBindViewHolder(ToolViewHolder holder, int position) {
        // The icon is set as the view's background, not as an image source, so iconView can be a
        // plain View.
        holder.iconView.setBackgroundResource(tools[position].iconRes);
        holder.titleView.setText(tools[position].titleRes);
    }

    @Override
    public int getItemCount() {
        return tools.length;
    }

    class ToolViewHolder extends RecyclerView.ViewHolder {
        View iconView;
        TextView titleView;
        View selectedMark;

        public ToolViewHolder(View itemView) {
            super(itemView);
            // inflate is called with a parent, so itemView already has layout params. Its width
            // becomes a sixth of the screen: a 1080 px screen gives 180 px per tool, so six tools
            // fit across at once.
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = DensityUtil.getScreenWidth(context) / 6;
            itemView.setLayoutParams(lp);

            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.name);
            selectedMark = itemView.findViewById(R.id.selected_mark);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejects NO_POSITION (-1) and any position beyond the tool array before
                    // indexing.
                    int pos = getAdapterPosition();
                    if (pos < 0 || pos >= tools.length) {
                        return;
                    }
                    if (listener != null) {
                        listener.onToolSelected(tools[pos]);
                    }
                }
            });
        }
    }

    public interface OnToolSelectedListener {
        void onToolSelected(ToolType toolType);
    }

    /**
     * Reordering, adding or removing constants changes the buttons shown and their order.
     */
    public enum ToolType {
        MAGIC(R.drawable.ic_magic, R.string.magic),
        FINGER(R.drawable.ic_finger, R.string.finger),
        EFFECT(R.drawable.ic_effect, R.string.effect),
        MUSIC(R.drawable.ic_music, R.string.music),
        FILTER(R.drawable.ic_filter, R.string.filter),
        STICKER(R.drawable.ic_sticker, R.string.sticker),
        EDIT(R.drawable.ic_editor, R.string.edit);

        /**
         * The drawable and string resource ids that are bound to the row.
         */
        int iconRes;
        int titleRes;

        ToolType(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

}
