/*
 * Builds a toolbar of nine editing buttons and reports which one was tapped. init inflates the
 * layout and points every button at one shared click listener. It also sizes each item to the
 * screen width divided by 4.5, so four and a half items span the screen, and makes the container
 * wide enough for all nine. The click listener turns the tapped view's id into an EditTab value
 * and passes it to the EditBarListener given through setMainEditBarListener.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.nordavia.lib.util.DensityUtil;
import org.videoplus.musicvideo.slideshowtemp.R;

public class MainEditBar extends FrameLayout {
    private EditBarListener listener = null;
    /**
     * One instance serves all nine buttons and tells them apart by view id.
     */
    private EditBarClickListener clickListener = new EditBarClickListener();

    public MainEditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainEditBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_main_edit, this, true);

        findViewById(R.id.edit).setOnClickListener(clickListener);
        findViewById(R.id.text).setOnClickListener(clickListener);
        findViewById(R.id.filter).setOnClickListener(clickListener);
        findViewById(R.id.sticker).setOnClickListener(clickListener);
        findViewById(R.id.movieSticker).setOnClickListener(clickListener);
        findViewById(R.id.music).setOnClickListener(clickListener);
        findViewById(R.id.record).setOnClickListener(clickListener);
        findViewById(R.id.trans).setOnClickListener(clickListener);
        findViewById(R.id.specialEffect).setOnClickListener(clickListener);
        // A multiplier of 1.0 leaves the screen-based width unchanged.
        float tmpDensity = 1.0f;

        // Example: a 1080 px wide screen gives (int)(1080 / 4.5) = 240 px per item.
        int itemWidth = (int)((DensityUtil.getScreenWidth(context) * tmpDensity / 4.5f));
        // These widths are written to the layout params during construction, before the first
        // layout pass, so they take effect without calling requestLayout.
        findViewById(R.id.edit).getLayoutParams().width = itemWidth;
        findViewById(R.id.text).getLayoutParams().width = itemWidth;
        findViewById(R.id.filter).getLayoutParams().width = itemWidth;
        findViewById(R.id.sticker).getLayoutParams().width = itemWidth;
        findViewById(R.id.specialEffect).getLayoutParams().width = itemWidth;
        findViewById(R.id.movieSticker).getLayoutParams().width = itemWidth;
        findViewById(R.id.music).getLayoutParams().width = itemWidth;
        findViewById(R.id.record).getLayoutParams().width = itemWidth;
        findViewById(R.id.trans).getLayoutParams().width = itemWidth;
        // Nine items of 240 px give a 2160 px container, twice the width of a 1080 px screen.
        findViewById(R.id.edit_item_container).getLayoutParams().width = itemWidth * 9;

    }

    public void setMainEditBarListener(EditBarListener listener) {
        this.listener = listener;

    }

    /**
     * Does nothing until a listener is set, and ignores any view id not listed below.
     */
    class EditBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }
            if (view == null) {
                return;
            }
            int resId = view.getId();
            if (resId == R.id.edit) {
                listener.onTabSelected(MainEditBar.EditTab.Edit);
            } else if (resId == R.id.text) {
                listener.onTabSelected(MainEditBar.EditTab.Text);
            } else if (resId == R.id.filter) {
                listener.onTabSelected(MainEditBar.EditTab.Filter);
            } else if (resId == R.id.sticker) {
                listener.onTabSelected(EditTab.Sticker);
            } else if (resId == R.id.movieSticker) {
                listener.onTabSelected(EditTab.MovieSticker);
            } else if (resId == R.id.music) {
                listener.onTabSelected(MainEditBar.EditTab.MutiMusic);
            } else if (resId == R.id.record) {
                listener.onTabSelected(EditTab.RecordAudio);
            } else if (resId == R.id.trans) {
                listener.onTabSelected(EditTab.Trans);
            } else if (resId == R.id.specialEffect) {
                listener.onTabSelected(EditTab.SpecialEffect);
            }

        }
    }

    /**
     * Receives one call per tap on any of the nine buttons.
     */
    public interface EditBarListener {
        void onTabSelected(EditTab tab);
    }

    /**
     * Each constant is reported by one button: music maps to MutiMusic, record to RecordAudio,
     * trans to Trans and specialEffect to SpecialEffect, and the other ids map to the constants of
     * the same name.
     */
    public enum EditTab {
        Edit,
        Text,
        Filter,
        Sticker,
        MovieSticker,
        MutiMusic,
        RecordAudio,
        Trans,
        SpecialEffect,
    }
}
