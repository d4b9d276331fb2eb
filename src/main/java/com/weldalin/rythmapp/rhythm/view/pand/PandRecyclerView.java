/*
 * A RecyclerView with only the two-argument constructor, which layout inflation calls, and no
 * added behaviour.
 */
package com.weldalin.rythmapp.rhythm.view.pand;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The particle strip's list (layout rv_options). */
public class PandRecyclerView extends RecyclerView {

    public PandRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
