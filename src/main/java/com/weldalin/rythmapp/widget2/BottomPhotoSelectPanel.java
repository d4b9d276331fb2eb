/*
 * A bottom panel that lists selected images in a horizontal RecyclerView, with a count, a singular
 * or plural limit label and a confirm button. Tapping an item removes it from selectedItems,
 * refreshes the adapter and the count, then reports the removed item. Tapping confirm hands the
 * list to the listener, unless the list holds more than 60 items. Only the attribute-set
 * constructors exist.
 */
package com.weldalin.rythmapp.widget2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MediaPickAdapter;
import com.weldalin.rythmapp.util.ToastCompat;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.service.DMImageMediaItem;

public class BottomPhotoSelectPanel extends ConstraintLayout {
    public BottomPhotoSelectPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BottomPhotoSelectPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private RecyclerView recyclerView;
    private MediaPickAdapter adapter;
    private List<DMImageMediaItem> selectedItems;
    private TextView countText;
    private TextView limitText;
    private TextView confirmButton;

    private void initView(Context context) {
        // The list is created as an ArrayList before the adapter and updateCountText use it. This
        // keeps the cast in the confirm handler valid.
        selectedItems = new ArrayList<>();
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_photo_select_panel, this, true);
        countText = findViewById(R.id.count);
        limitText = findViewById(R.id.limit);
        confirmButton = findViewById(R.id.btn_confirm);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapter = new MediaPickAdapter(context, selectedItems);
        adapter.setListener(new MediaPickAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(DMImageMediaItem item, int position) {
                // position indexes selectedItems, so every later item shifts down by one. The
                // removed item is still held in item for the callback below.
                selectedItems.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyDataSetChanged();
                updateCountText();
                if (listener != null) {
                    listener.onItemRemoved(item);
                }
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Nothing happens when no listener is set. A list of 60 items passes, while 61
                    // shows a toast and stops. This literal is separate from MAX_COUNT, so
                    // changing one leaves the other as it is.
                    if (selectedItems.size() > 60) {
                        ToastCompat.showToast(v.getContext(), "the number of images is greater than 60 !", Toast.LENGTH_SHORT);
                        return;
                    }
                    // The listener receives the panel's own list object, so any change it makes
                    // also changes what the panel holds.
                    listener.onConfirm((ArrayList<DMImageMediaItem>) selectedItems);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        updateCountText();
    }

    /**
     * As a compile-time constant it already reads 60 inside initView, even though it is declared
     * below the constructors.
     */
    private final int MAX_COUNT = 60;

    private void updateCountText() {
        int selectCount = selectedItems == null ? 0 : selectedItems.size();
        countText.setText(String.valueOf(selectCount));
        // A count of 0 or 1 gives "image(Maximum60)", and 2 or more gives "images(Maximum60)".
        // There is no space before the number.
        if (selectCount < 2) {
            limitText.setText("image" + "(Maximum" + String.valueOf(MAX_COUNT) + ")");
        } else {
            limitText.setText("images" + "(Maximum" + String.valueOf(MAX_COUNT) + ")");
        }
    }

    private PhotoSelectPanelListener listener;

    public void setPhotoSelectPanelClickListener(PhotoSelectPanelListener listener) {
        this.listener = listener;
    }

    public interface PhotoSelectPanelListener {
        void onConfirm(ArrayList<DMImageMediaItem> selectedItems);

        void onItemRemoved(DMImageMediaItem item);
    }
}
