/*
 * Holds the chosen photos in a four-column grid and turns them into the export list. Each photo
 * posted as the view model's selected photo is appended. Its remove button takes the photo out and
 * tells the view model to lower that photo's count. The done button converts each path into a
 * media item and publishes the non-null results as export data, which SlidePhotoActivity acts on.
 * The adapter's list holds the selection in tap order.
 */
package com.weldalin.rythmapp.slidephoto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.util.FrameExtractor;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;
import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.service.DMImageMediaItem;

public class SlideSelectedFragment extends Fragment {
    private RecyclerView recyclerView;
    private SelectedPhotoAdapter adapter;
    private SlidePhotoViewModel viewModel;
    /**
     * Thumbnail edge in pixels; it is 200 until onActivityCreated sets it to a quarter of the
     * screen width, so a 1080-pixel screen gives 270.
     */
    private int thumbSize = 200;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null)
            return;

        viewModel = new ViewModelProvider(getActivity(), new ViewModelProvider.NewInstanceFactory())
                .get(SlidePhotoViewModel.class);
        // Runs after onCreateView, so adapter and recyclerView already exist; the same photo can
        // arrive more than once and is appended each time, matching its rising count.
        viewModel.getSelectedPhoto().observe(this, new Observer<SlidePhotoActivity.PhotoItem>() {
            @Override
            public void onChanged(SlidePhotoActivity.PhotoItem item) {
                if (item != null && adapter != null) {
                    adapter.items.add(item);
                    // Only the single inserted position is announced, so the rest of the grid is
                    // not rebound.
                    adapter.notifyItemInserted(adapter.items.size() - 1);
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(adapter.items.size());
                    }
                }
            }
        });
        try {
            // If reading the screen width fails, the thumbnail size stays at 200.
            this.thumbSize = DensityUtil.getScreenWidth(getContext()) / 4;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_selected, container, false);
        recyclerView = rootView.findViewById(R.id.id_photos_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new SelectedPhotoAdapter();
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.id_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null && viewModel != null) {
                    ArrayList<DMMediaItemRes> list = new ArrayList<>();
                    // Items are converted in tap order, and any path for which createImageRes
                    // returns null is left out.
                    for(SlidePhotoActivity.PhotoItem item : adapter.items) {
                        DMImageMediaItem mediaItem = FrameExtractor.createImageRes(getContext(), item.getPath());
                        if (mediaItem != null)
                            list.add(mediaItem);
                    }
                    // publishExport drops an empty list, so nothing happens if no item converted.
                    viewModel.publishExport(list);
                }
            }
        });
        return rootView;
    }

    class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.SelectedPhotoViewHolder> {
        /**
         * Appended to by the selected-photo observer and removed from by each cell's remove
         * button.
         */
        private List<SlidePhotoActivity.PhotoItem> items = new ArrayList<>();

        @Override
        public SelectedPhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_selected_photo_grid, parent, false);
            return new SelectedPhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SelectedPhotoViewHolder holder, int position) {
            final SlidePhotoActivity.PhotoItem photoItem = items.get(position);
            // The same edge is used for width and height, giving square thumbnails sized to the
            // four columns.
            RequestOptions options = new RequestOptions()
                    .override(thumbSize, thumbSize);
            Glide.with(holder.itemView.getContext())
                    .load(photoItem.getPath())
                    .apply(options)
                    .into(holder.thumbView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class SelectedPhotoViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbView;
            private View removeButton;

            SelectedPhotoViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbView = itemView.findViewById(R.id.id_view_photo_img);
                removeButton = itemView.findViewById(R.id.id_remove_btn);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is bounds-checked before it is used as an index,
                        // because it can be -1 or out of range.
                        int pos = getAdapterPosition();
                        if (pos >= 0 && pos < items.size()) {
                            // Removing by adapter position takes out exactly the tapped entry,
                            // even when the same photo appears twice.
                            SlidePhotoActivity.PhotoItem photoItem = items.remove(pos);
                            notifyItemRemoved(pos);
                            if (photoItem != null) {
                                // deselectPhoto lowers that photo's count and posts an event, so
                                // the badge on its bucket pages refreshes.
                                viewModel.deselectPhoto(photoItem);
                            }
                        }
                    }
                });
            }
        }
    }
}
