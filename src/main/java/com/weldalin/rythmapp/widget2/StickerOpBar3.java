/*
 * Sticker-editing panel that, once given a video view, takes over that view's play-time and
 * sticker-change callbacks. It lists the stickers the manager returns for group 3 in a vertical
 * RecyclerView and shows the clip's total time. initView must run first, because setVideoInfo and
 * refreshStickerList use the views it looks up. Removing a sticker rebuilds the list and can move
 * the add button between two layouts derived from the constraints captured at inflation. Closing
 * by either button dismisses the panel and hands the callbacks back to whichever main bar was set.
 */
package com.weldalin.rythmapp.widget2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import video.sticker.core.event.StickerEvents;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.StickerRangeAdapter;
import com.weldalin.rythmapp.util.TimeUtil;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.opbar.VideoMainOpBar;
import com.weldalin.rythmapp.widget2.opbar.VideoMainOpBar2;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;

public class StickerOpBar3 extends NormalOpBar implements VideoImageShowView.PlayTimeListener, StickerEvents.OnStickerChangedListener {

    private VideoMainOpBar mainOpBar;
    private VideoMainOpBar2 mainOpBar2;

    private VideoImageShowView videoView;
    private StickerManager stickerManager;
    private RecyclerView recyclerView;
    private StickerRangeAdapter adapter;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View addButton;
    /**
     * constraintSet holds the root layout's constraints as inflated; both add-button layouts clone
     * it, so their changes never pile on top of each other.
     */
    ConstraintLayout rootLayout;
    ConstraintSet constraintSet;
    private StickAddListener addListener;

    public StickerOpBar3(Context context) {
        super(context);
    }

    public StickerOpBar3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerOpBar3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Centres the add button as a 55 dp square between the list container's bottom and the list's
     * top, with 20 px margins on both. It does nothing before initView has set the layout fields.
     */
    private void layoutAddButtonLarge() {
        if (constraintSet == null || rootLayout == null) return;
        int size = DensityUtil.dip2px(getContext(), 55f);
        ConstraintSet cs = new ConstraintSet();
        cs.clone(constraintSet);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.TOP, R.id.sticker_range_list_container, ConstraintSet.BOTTOM, 20);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.BOTTOM, R.id.sticker_range_list, ConstraintSet.TOP, 20);
        cs.constrainWidth(R.id.sticker_add_btn, size);
        cs.constrainHeight(R.id.sticker_add_btn, size);
        cs.applyTo(rootLayout);
    }

    /**
     * Same placement as the large layout, but 48 dp square with zero vertical margins.
     */
    private void layoutAddButtonSmall() {
        if (constraintSet == null || rootLayout == null) return;
        int size = DensityUtil.dip2px(getContext(), 48f);
        ConstraintSet cs = new ConstraintSet();
        cs.clone(constraintSet);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.TOP, R.id.sticker_range_list_container, ConstraintSet.BOTTOM, 0);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        cs.connect(R.id.sticker_add_btn, ConstraintSet.BOTTOM, R.id.sticker_range_list, ConstraintSet.TOP, 0);
        cs.constrainWidth(R.id.sticker_add_btn, size);
        cs.constrainHeight(R.id.sticker_add_btn, size);
        cs.applyTo(rootLayout);
    }

    /**
     * Clears this bar's listeners and gives play time and sticker changes back to the main bar.
     * mainOpBar2 is set last, so when both bars are present it is the one set afterwards.
     */
    private void rebindStickerListeners() {
        // Clearing first means that, when neither main bar is set, the video view stops calling
        // this bar rather than keeping it as the listener.
        videoView.setPlayTimeListener(null);
        videoView.setOnStickerChangedListener(null);
        if (mainOpBar != null) {
            videoView.setPlayTimeListener(mainOpBar);
            videoView.setOnStickerChangedListener(mainOpBar);
        }
        if (mainOpBar2 != null) {
            videoView.setPlayTimeListener(mainOpBar2);
            videoView.setOnStickerChangedListener(mainOpBar2);
        }
    }

    @Override
    protected void onLeftClick() {
        // Both buttons close the same way, so there is no cancel or confirm difference here; the
        // listeners are handed back after the panel is dismissed.
        dismiss();
        rebindStickerListeners();
    }

    @Override
    protected void onRightClick() {
        dismiss();
        rebindStickerListeners();
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.sticker_op_bar_3, this, true);
        rootLayout = findViewById(R.id.sticker_conatainer_3);
        constraintSet = new ConstraintSet();
        // The snapshot is taken before any layout method runs, so it always reflects the XML
        // layout.
        constraintSet.clone(rootLayout);
        recyclerView = findViewById(R.id.sticker_range_list);
        currentTimeView = findViewById(R.id.sticker_current_time);
        totalTimeView = findViewById(R.id.sticker_total_time);
        addButton = findViewById(R.id.sticker_add_btn);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addListener != null) {
                    addListener.onAddClicked();
                }
            }
        });
        initListeners();
    }

    /**
     * Rebuilds the adapter from the manager's current stickers. It does nothing until setVideoInfo
     * has supplied a manager. With 0 stickers the add button gets the large layout and with
     * exactly 1 the small one; with 2 or more the layout is left as it was.
     */
    public void refreshStickerList() {
        if (stickerManager != null) {
            int stickerCount = stickerManager.getCount(3);
            List<StickerData> stickerDatas = new ArrayList<>();
            // Null stickers are skipped, so the adapter can hold fewer entries than stickerCount.
            for (int i = 0; i < stickerCount; i++) {
                StickerData stickerData = stickerManager.getSticker(i, 3);
                if (stickerManager != null && stickerData != null) {
                    stickerDatas.add(stickerData);
                }
            }
            adapter = new StickerRangeAdapter(getContext(), stickerDatas);
            recyclerView.setAdapter(adapter);
            if (stickerCount == 0) {
                layoutAddButtonLarge();
            }
            if (stickerCount == 1) {
                layoutAddButtonSmall();
            }
        }
    }

    @Override
    protected String getTile() {
        return getContext().getResources().getString(R.string.edit_sticker_title);
    }

    @Override
    public void onStickerMoved() {

    }

    /**
     * The sticker is removed through the manager first, so the rebuilt list no longer contains it.
     * For example, going from 1 sticker to 0 switches the add button to the large layout.
     */
    @Override
    public void onStickerRemoved(int index) {
        if (stickerManager != null) {
            stickerManager.removeSticker(index);
        }
        refreshStickerList();
    }

    @Override
    public void onStickerUnselected() {

    }

    @Override
    public void onStickerSelected(int index) {

    }

    /**
     * Play time is ignored while this bar is the listener, so the current-time label keeps the
     * 00:00 set in setVideoInfo.
     */
    @Override
    public void onPlayTimeChanged(int curTimeMs) {

    }

    /**
     * The main bar must be set before the panel closes for the play-time and sticker callbacks to
     * return to it.
     */
    public void setMainOpBar(VideoMainOpBar mainOpBar) {
        this.mainOpBar = mainOpBar;
    }

    /**
     * The view is stored even when it is null or has no input operator, but only a view with an
     * operator is taken over. In that case the bar reuses the view's sticker manager, or installs
     * the StickerManager singleton into the view when it has none.
     */
    public void setVideoInfo(VideoImageShowView videoView) {
        this.videoView = videoView;
        if (videoView != null
                && videoView.getInputOperator() != null) {
            videoView.setPlayTimeListener(this);
            videoView.setOnStickerChangedListener(this);
            stickerManager = videoView.getStickerManager();
            if (stickerManager == null) {
                stickerManager = StickerManager.getInstance();
                videoView.setStickerManager(stickerManager);
            }
            // The time labels are written only once initView has found them; the total comes from
            // the video view's total time in ms.
            if (currentTimeView != null && totalTimeView != null) {
                currentTimeView.setText("00:00");
                String totalTimeString = TimeUtil.formatTime(videoView.getTotalTimeMs());
                totalTimeView.setText(totalTimeString);
            }
            // Unlike refreshStickerList, a count of 0 leaves the add button's layout unchanged
            // here; only a count above 0 switches to the small layout.
            int count = stickerManager.getCount(3);
            if (count > 0) {
                layoutAddButtonSmall();
            }
            // This is the same list building as in refreshStickerList, with null stickers dropped.
            List<StickerData> stickerDatas = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                StickerData stickerData = stickerManager.getSticker(i, 3);
                if (stickerManager != null && stickerData != null) {
                    stickerDatas.add(stickerData);
                }
            }
            adapter = new StickerRangeAdapter(getContext(), stickerDatas);
            recyclerView.setAdapter(adapter);
        }
    }

    public void setMainOpBar2(VideoMainOpBar2 mainOpBar2) {
        this.mainOpBar2 = mainOpBar2;
    }

    /**
     * A null listener is allowed; the add button then does nothing when clicked.
     */
    public void setOnStickAddClickListener(StickAddListener listener) {
        addListener = listener;
    }

    public interface StickAddListener {
        void onAddClicked();
    }
}
