/*
 * Image strip that combines the drag-reorderable grid with a total-count label, an expand toggle
 * and a three-state multi-select button. Grid events go through an ImageListAdapter as in
 * EditView: deletes and taps are forwarded, and a drag switch moves one entry in place within the
 * list from setSrcList, refreshes the adapter and reports onOrderChanged. The multi-select button
 * cycles plain mode, multi-select and select-all, with adapter and label updates posted to a
 * Handler. setCurSelect scrolls to an item chosen elsewhere and passes it to the adapter, but
 * skips the first call after a tap in the grid.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.cynefen.slideshow.edit.adapter.ImageListAdapter;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.videoplus.musicvideo.slideshowtemp.R;

public class ImageListView extends LinearLayout {
    public interface ImageListViewListener {
        void onDelete(int pos);
        void onItemClick3(int pos);
        void onOrderChanged();
        void onDragStart();
        void onPushClick();
    }

    /**
     * Kept for string lookups in the posted button runnables and in setSrcList.
     */
    private Context context;

    private DragGridView gridView;
    private ImageListAdapter adapter;
    private ImageListViewListener listener;
    private TextView totalText;
    private List<VideoImageRes> srcList = null;

    private boolean allSelected = false;

    /**
     * True only in the select-all state; it picks the branch taken on the next button press.
     */
    private boolean singleSelect= false;

    private Button mutiSelButton = null;

    /**
     * Created on the constructing thread; button updates posted to it run after the click handler
     * returns.
     */
    Handler handler = new Handler();

    public ImageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ImageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Set by a grid tap and cleared by the next setCurSelect, which then returns early.
     */
    private boolean itemClicked = false;

    private void initView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_image_list, this, true);

        gridView = (DragGridView) findViewById(R.id.gridView);

        totalText = (TextView) findViewById(R.id.total_text);

        // push_view only forwards the tap; its selected look is set from outside through
        // setExpandStatu.
        findViewById(R.id.push_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPushClick();
                }
            }
        });

       mutiSelButton = (Button) findViewById(R.id.muti_sel);
        mutiSelButton.setText(context.getText(R.string.muti_sel));
        mutiSelButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(final View v) {
                if (v != null) {
                    // Button cycle: not selected goes to multi-select with label sel_all; selected
                    // with singleSelect false goes to select-all with label single_sel; selected
                    // with singleSelect true returns to normal with the selection cleared and
                    // label muti_sel.
                    if (v.isSelected()) {
                        if (singleSelect) {
                            // Leaving select-all: flags and button state change at once, and the
                            // adapter reset is posted.
                            singleSelect = !singleSelect;
                            allSelected = false;
                            v.setSelected(false);
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setMultiSelect(false);
                                        adapter.clearSelect();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (mutiSelButton != null) {
                                        mutiSelButton.setText(context.getText(R.string.muti_sel));
                                    }
                                }
                            });
                        }else {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    // From multi-select into select-all: the button stays
                                    // selected, and singleSelect only turns true once this
                                    // runnable runs.
                                    singleSelect = true;
                                    allSelected = true;
                                    if (adapter != null) {
                                        adapter.setMultiSelect(true);
                                        adapter.selectAll();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (mutiSelButton != null) {
                                        mutiSelButton.setText(context.getText(R.string.single_sel));
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // First press: the button is selected at once, and multi-select is
                        // switched on in the posted runnable without selecting anything.
                        v.setSelected(true);
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                singleSelect = false;
                                allSelected = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                }
                                if (mutiSelButton != null) {
                                    mutiSelButton.setText(context.getText(R.string.sel_all));
                                }
                            }
                        });
                    }
                }
            }
        });


        adapter = new ImageListAdapter(context);
        adapter.setOnDeleteListener(new ImageListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int pos) {
                if (listener != null) {
                    listener.onDelete(pos);
                }
                adapter.notifyDataSetChanged();
            }
        });
        gridView.setAdapter(adapter);
        gridView.setOnChangeListener(new DragGridView.DragChangeListener() {

            @Override
            public void onDragStart() {
                if (listener != null) {
                    listener.onDragStart();
                }
            }

            @Override
            public void onSwitch(int fromPos, int toPos) {
                Log.i("SlideShow", "Switch from " + fromPos + "  to " + toPos);
                // Same in-place reorder as EditView.onSwitch: [A,B,C,D] from 3 to 1 gives
                // [A,D,B,C], from 1 to 3 gives [A,C,D,B], and positions at or past the size are
                // ignored.
                if (srcList == null || toPos >= srcList.size() || fromPos >= srcList.size()) {
                    return;
                }

                if (toPos - fromPos == 1) {
                    if (toPos < srcList.size() && fromPos >= 0) {
                        VideoImageRes temp = srcList.remove(toPos);
                        srcList.add(fromPos, temp);
                    }
                } else if (fromPos - toPos == 1) {
                    if (fromPos < srcList.size() && toPos >= 0) {
                        VideoImageRes temp = srcList.remove(fromPos);
                        srcList.add(toPos, temp);
                    }
                } else if (fromPos > toPos) {
                    // toPos + 1 ~ fromPos, each one go 1 step forward
                    VideoImageRes temp = null;
                    if (fromPos >= 0 && fromPos < srcList.size()) {
                        temp = srcList.remove(fromPos);
                    }

                    if (null != temp) {
                        if (toPos < 0 || toPos >= srcList.size()) {
                            if (toPos >= 0) {
                                srcList.add(temp);
                            } else {
                                srcList.add(0, temp);
                            }
                        } else {
                            srcList.add(toPos, temp);
                        }
                    }
                } else {
                    // fromPos -> toPos - 1
                    // each one go 1 step backward
                    VideoImageRes temp = null;
                    if (fromPos >= 0 && fromPos < srcList.size()) {
                        temp = srcList.remove(fromPos);
                    }

                    if (null != temp) {
                        if (toPos < 0 || toPos >= srcList.size()) {
                            if (toPos < 0) {
                                srcList.add(0, temp);
                            } else {
                                srcList.add(temp);
                            }
                        } else {
                            srcList.add(toPos, temp);
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (null != listener) {
                    listener.onOrderChanged();
                }
            }

            @Override
            public void onDragEnd() {
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before the listener runs, so a setCurSelect called from onItemClick3 returns
                // early.
                itemClicked = true;
                if (adapter != null) {
                    adapter.onItemClick(view, position);
                }
                if (listener != null) {
                    listener.onItemClick3(position);
                }
            }
        });
    }

    /**
     * Returns null only when no adapter exists.
     */
    public List<VideoImageRes> getSelectList() {
        if (adapter != null) {
            return adapter.getSelectList();
        }
        return null;
    }

    public void refreshList() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After a grid tap the first call only clears itemClicked; otherwise the grid scrolls so pos
     * sits at the top, and the adapter is redrawn when its setCurSelect returns true.
     */
    public void setCurSelect(int pos) {
        if (itemClicked) {
            itemClicked = false;
            return;
        }

        if (null != gridView) {
            gridView.smoothScrollToPositionFromTop( pos, 0);
        }
        if (null != adapter) {
            if (adapter.setCurSelect(pos)) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Mirrors expand into the selected state of push_imgview; does nothing if the layout lacks
     * that view.
     */
    public void setExpandStatu(boolean expand) {
        if (findViewById(R.id.push_imgview) != null) {
            if (expand) {
                findViewById(R.id.push_imgview).setSelected(true);
            }else {
                findViewById(R.id.push_imgview).setSelected(false);
            }
        }
    }

    public void setImageListViewListener(ImageListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike EditView, this refreshes the adapter here and sets the label by formatting Total_Cnt
     * with the list size; a null list leaves the previous label.
     */
    public void setSrcList(List<VideoImageRes> srcList) {
        this.srcList = srcList;
        if (adapter != null) {
            adapter.setSrcList(srcList);
            adapter.notifyDataSetChanged();
        }

        if (this.srcList != null) {
            String cnt = context.getString(R.string.Total_Cnt);
            cnt = String.format(cnt, this.srcList.size());
            totalText.setText(cnt);
        }

    }
}
