/*
 * Wraps a DragGridView inflated from view_image_list with an ImageListAdapter and relays its
 * events to an EditViewListener. A delete from the adapter and a tap on a cell are forwarded with
 * their position. A drag switch moves one entry inside the list given to setSrcList, refreshes the
 * adapter and reports onOrderChanged; the list is reordered in place, so the caller that passed it
 * in sees the new order.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.List;

import org.cynefen.slideshow.edit.adapter.ImageListAdapter;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.videoplus.musicvideo.slideshowtemp.R;

public class EditView extends FrameLayout {
    public interface EditViewListener {
        void onDelete(int pos);

        void onDragStart();

        void onItemClick2(int pos);

        void onOrderChanged();
    }

    private DragGridView gridView;
    private ImageListAdapter adapter;
    private EditViewListener listener;
    /**
     * Null until setSrcList is called; onSwitch ignores switches while it is null.
     */
    private List<VideoImageRes> srcList = null;

    public EditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors route here, so the grid, adapter and their listeners exist before any
     * setter runs.
     */
    private void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_image_list, this, true);


        gridView = (DragGridView) findViewById(R.id.gridView);
        adapter = new ImageListAdapter(context);
        adapter.setOnDeleteListener(new ImageListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int pos) {
                if (listener != null) {
                    listener.onDelete(pos);
                }
                // The refresh runs after the listener, so any data change the listener makes is
                // redrawn.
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
                // Positions at or past the list size are ignored, which keeps out cells beyond the
                // data.
                if (srcList == null || toPos >= srcList.size() || fromPos >= srcList.size()) {
                    return;
                }

                // An adjacent forward move is a swap: [A,B,C,D] from 1 to 2 removes C and inserts
                // it at 1, giving [A,C,B,D].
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
                    // Longer backward move: remove at fromPos, then insert at toPos, e.g.
                    // [A,B,C,D] from 3 to 1 gives [A,D,B,C].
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
                    // Longer forward move: [A,B,C,D] from 1 to 3 removes B, leaving size 3, so
                    // toPos 3 appends and gives [A,C,D,B].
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
                // Redraw first, then notify, so the listener sees the new order already shown.
                adapter.notifyDataSetChanged();
                if (null != listener) {
                    listener.onOrderChanged();
                }
            }

            @Override
            public void onDragEnd() {
                // Reached only when a drag ends with the dragged cell off screen; rebinding
                // redraws the visible cells.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    adapter.onItemClick(view, position);
                }
                if (listener != null) {
                    listener.onItemClick2(position);
                }
            }
        });
    }


    public void setEditViewListener(EditViewListener listener) {
        // May be null; every callback checks before use.
        this.listener = listener;
    }

    public void setSrcList(List<VideoImageRes> srcList) {
        // The adapter gets the same reference; no refresh is issued here, unlike
        // ImageListView.setSrcList.
        this.srcList = srcList;
        if (adapter != null) {
            adapter.setSrcList(srcList);
        }
    }
}
