/*
 * Shows every ToolTimeType value as a row of tool buttons, each a sixth of the screen wide, and
 * reports the tapped tool to a listener. The enum's declaration order is the display order. Each
 * constant carries the mipmap icon and the title resource bound to its row.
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

public class ToolTimeAdapter extends RecyclerView.Adapter<ToolTimeAdapter.ToolTimeViewHolder> {

    private OnToolTimeSelectedListener listener;
    private Context context;
    /**
     * values() returns the eight constants in declaration order: MAGIC at position 0 through
     * STICKER at position 7.
     */
    private ToolTimeType[] tools = ToolTimeType.values();
    private boolean selectable = false;

    public ToolTimeAdapter(Context context) {
        this.context = context;
    }

    public void setOnToolTimeSelectedListener(OnToolTimeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ToolTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ToolTimeViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_tool, parent, false));
    }

    @Override
    public void onBindViewHolder(ToolTimeViewHolder holder, int position) {
        // The icon is set as the view's background, so iconView can be a plain View rather than an
        // ImageView.
        holder.iconView.setBackgroundResource(tools[position].iconRes);
        holder.titleView.setText(tools[position].titleRes);
    }

    @Override
    public int getItemCount() {
        return tools.length;
    }

    class ToolTimeViewHolder extends RecyclerView.ViewHolder {
        View iconView;
        TextView titleView;
        View selectedMark;

        public ToolTimeViewHolder(View itemView) {
            super(itemView);
            // The row inflates with its parent, so layout params exist here. Its width becomes a
            // sixth of the screen: a 720 px screen gives 120 px per tool, so six of the eight
            // tools fit at once.
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = DensityUtil.getScreenWidth(context) / 6;
            itemView.setLayoutParams(lp);

            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.name);
            selectedMark = itemView.findViewById(R.id.selected_mark);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejects NO_POSITION (-1) and out-of-range positions before indexing the tool
                    // array.
                    int pos = getAdapterPosition();
                    if (pos < 0 || pos >= tools.length) {
                        return;
                    }
                    if (listener != null) {
                        listener.onToolTimeSelected(tools[pos]);
                    }
                }
            });
        }
    }

    public interface OnToolTimeSelectedListener {
        void onToolTimeSelected(ToolTimeType toolTimeType);
    }

    /**
     * This enum has a TIME entry and puts STICKER last. Changing the order changes the order of
     * the buttons.
     */
    public enum ToolTimeType {
        MAGIC(R.mipmap.ic_magic_time, R.string.magic),
        FINGER(R.mipmap.ic_finger_time, R.string.finger),
        EFFECT(R.mipmap.ic_effect_time, R.string.effect),
        MUSIC(R.mipmap.ic_music_time, R.string.music),
        FILTER(R.mipmap.ic_filter_time, R.string.filter),
        TIME(R.mipmap.ic_time, R.string.time),
        EDIT(R.mipmap.ic_editor_time, R.string.edit),
        STICKER(R.mipmap.ic_sticker_time, R.string.sticker);

        /**
         * The mipmap icon and string title resource ids bound to the row.
         */
        int iconRes;
        int titleRes;

        ToolTimeType(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

}
