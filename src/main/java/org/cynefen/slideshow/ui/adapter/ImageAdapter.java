package org.cynefen.slideshow.ui.adapter;

import android.content.Context;
import android.view.View;

import org.cynefen.slideshow.edit.adapter.ImageListAdapter;

/** The slide grid's cells under the names ImageListView2 uses. */
public class ImageAdapter extends ImageListAdapter {
    /** The grid reports nothing through it yet. */
    public interface ImageAdapterListener {
    }

    private ImageAdapterListener listener;

    public ImageAdapter(Context context) {
        super(context);
    }

    public void setListener(ImageAdapterListener listener) {
        this.listener = listener;
    }

    public void clearSelection() {
        clearSelect();
    }

    public void clickItem(View view, int position) {
        onItemClick(view, position);
    }
}
