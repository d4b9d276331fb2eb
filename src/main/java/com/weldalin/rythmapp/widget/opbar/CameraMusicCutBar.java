/*
 * A container that inflates the music-cut layout, keeps references to its clip view, background
 * and start and end labels, and passes a range listener on to the clip view. The listener should
 * be set after construction, because the clip view is looked up during initView.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalin.rythmapp.widget.MusicClipView;

public class CameraMusicCutBar extends RelativeLayout {

    private MusicClipView clipView;
    private View cutBackground;
    private TextView startLabel;
    private TextView endLabel;

    public CameraMusicCutBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraMusicCutBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(2131493163, this, true);

        // If the layout has no view with this id, clipView is null and setClipListener does
        // nothing.
        clipView = findViewById(2131297073);
        cutBackground = findViewById(2131297526);
        startLabel = findViewById(2131297441);
        endLabel = findViewById(2131296689);
    }

    /**
     * The listener is stored by the MusicClipView itself, so this bar keeps no copy of it, and a
     * call made while clipView is null is dropped.
     */
    public void setClipListener(MusicClipView.RangeListener listener) {
        if (clipView != null) {
            clipView.setListener(listener);
        }
    }
}
