/*
 * Shows a grid of VideoImageRes items through an ImageAdapter, along with a total-count label, a
 * push button and a button that cycles the grid between single, multi and select-all modes. init
 * inflates the layout, wires every control and creates the adapter. setSrcList then feeds the list
 * to both the adapter and the count label. A grid tap goes to the adapter first and then to the
 * listener as onItemClick3, and it sets itemClicked so that the next setCurSelect call is skipped
 * once. Touch-downs anywhere in the view and clicks on the push view are reported to the same
 * listener.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.cynefen.slideshow.ui.adapter.ImageAdapter;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.videoplus.musicvideo.slideshowtemp.R;

public class ImageListView2 extends LinearLayout {

    private List<VideoImageRes> srcList = null;
    private Context context = null;
    private ImageAdapter adapter = null;
    private GridView gridView = null;
    private ImageListView.ImageListViewListener listener = null;
    private TextView totalText = null;

    /**
     * Mirrors the mode last given to adapter.setMultiSelect: true in multi and select-all modes.
     */
    private boolean multiSelect = false;

    /**
     * Tells select-all apart from plain multi-select while the mode button is selected.
     */
    private boolean allSelected = false;
    private Button multiSelButton= null;

    /**
     * Set by a grid tap and cleared by the next setCurSelect call, which then returns early.
     */
    private boolean itemClicked = false;

    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper after
     * the current click handler has returned.
     */
    Handler handler = new Handler();

    public ImageListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageListView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN that reaches this view or any of its children reports onDragStart
        // before normal dispatch, and the event is still passed on unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onDragStart();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // 初始化
    private void init(final Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_image_list2, this, true);
        gridView = (GridView) findViewById(R.id.gridView);
        totalText = (TextView)findViewById(R.id.total_text);
        findViewById(R.id.push_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPushClick();
                }
            }
        });
        multiSelButton = (Button) findViewById(R.id.muti_sel);
        multiSelButton.setText(this.context.getText(R.string.muti_sel));
        multiSelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view == null) {
                    return;
                }
                // The button's selected state and allSelected together give three modes, and each
                // click moves one step: not selected (single) to selected (multi) to selected with
                // allSelected (all) and back to single.
                if (view.isSelected()) {
                    // Multi to select-all: the flags and the adapter change inside the posted
                    // runnable, after which the button offers single selection.
                    if (!allSelected) {
                        // 全选
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                allSelected = true;
                                multiSelect = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                    adapter.selectAll();
                                    adapter.notifyDataSetChanged();
                                }
                                if (multiSelButton != null) {
                                    multiSelButton.setText(context.getText(R.string.single_sel));
                                }
                            }
                        });
                    } else {
                        // Select-all back to single: the flags reset at once, while clearing the
                        // adapter's selection and relabelling the button wait for the posted
                        // runnable.
                        view.setSelected(false);
                        allSelected = false;
                        multiSelect = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.setMultiSelect(false);
                                    adapter.clearSelection();
                                    adapter.notifyDataSetChanged();
                                }
                                if (multiSelButton != null) {
                                    multiSelButton.setText(context.getText(R.string.muti_sel));
                                }
                            }
                        });
                    }
                } else {
                    // Single to multi: only multi-select is switched on, so nothing is selected
                    // yet, and the label now offers select-all.
                    view.setSelected(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            allSelected = false;
                            multiSelect = true;
                            if (adapter != null) {
                                adapter.setMultiSelect(true);
                            }
                            if (multiSelButton != null) {
                                multiSelButton.setText(context.getText(R.string.sel_all));
                            }
                        }
                    });
                }
            }
        });
        adapter = new ImageAdapter(context);
        // The anonymous listener overrides nothing, so it adds no behaviour of its own.
        adapter.setListener(new ImageAdapter.ImageAdapterListener() {
        });
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Marks this tap so that the next setCurSelect call returns without scrolling.
                itemClicked = true;
                if (adapter != null) {
                    adapter.clickItem(view, position);
                    adapter.notifyDataSetChanged();
                }
                if (listener != null) {
                    listener.onItemClick3(position);
                }
            }
        });

    }

    /**
     * Returns the adapter's selection, or null when there is no adapter.
     */
    public List<VideoImageRes> getSelectList() {

        if (adapter != null) {
            return adapter.getSelectList();
        }
        return null;
    }

    public void setCurSelect(int pos) {
        // Skips exactly one call after a grid tap and clears the flag, because clickItem has
        // already handled the tapped item; the grid therefore neither scrolls nor marks it again.
        if (itemClicked) {
            itemClicked = false;
            return;
        }
        if (gridView != null) {
            // Scrolls so that pos becomes the first visible row, with an offset of 0 from the top.
            gridView.smoothScrollToPositionFromTop(pos, 0);
        }
        if (adapter != null) {
            // The adapter reports whether its current item changed, and the grid is redrawn only
            // in that case.
            if(adapter.setCurSelect(pos)){
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setExpandStatu(boolean expand) {
        // The push image's selected state follows expand; nothing happens when the layout has no
        // such view.
        if (findViewById(R.id.push_imgview) != null) {
            if (expand) {
                findViewById(R.id.push_imgview).setSelected(true);
            } else {
                findViewById(R.id.push_imgview).setSelected(false);
            }
        }
    }

    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the same list reference here and in the adapter, then refreshes the grid.
     */
    public void setSrcList(List<VideoImageRes> list) {
        srcList = list;
        if (adapter != null) {
            adapter.setSrcList(list);
            adapter.notifyDataSetChanged();
        }

        // A null list leaves the previous count text in place; otherwise the Total_Cnt format is
        // filled with the size, so a list of 12 shows 12.
        if (srcList != null) {
            String totalCountFomat = context.getString(R.string.Total_Cnt);
            totalText.setText(String.format(totalCountFomat, srcList.size()));
        }
    }
}
