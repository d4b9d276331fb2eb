/*
 * Builds a full-window overlay once, on the first show: a horizontal progress bar and a percentage
 * label. show attaches it to the given decor view, dismiss detaches it, and a later show
 * reattaches the same views and resets the progress to 0. isShowing is true only while the overlay
 * has a parent. setProgress does nothing before the first show.
 */
package com.weldalin.rythmapp.rhythm.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldalin.rythmapp.R;

/** The export's progress: a view laid over the whole window (not an android Dialog). */
public class ExportProgressDialog {

    private FrameLayout root;
    private ProgressBar bar;
    private TextView label;

    public void show(Activity activity, ViewGroup decorView) {
        if (root == null) {
            root = new FrameLayout(activity);
            root.setBackgroundColor(0xCC000000);
            // The overlay is clickable, so touches are consumed by it rather than reaching the
            // screen beneath while it shows.
            root.setClickable(true);
            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.leftMargin = lp.rightMargin = 64;
            root.addView(bar, lp);
            label = new TextView(activity);
            label.setTextColor(0xFFFFFFFF);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            tp.topMargin = 80;
            root.addView(label, tp);
        }
        // This check is needed because ViewGroup throws if a view that already has a parent is
        // added again.
        if (root.getParent() == null) {
            decorView.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setProgress(0);
    }

    public boolean isShowing() {
        return root != null && root.getParent() != null;
    }

    public void dismiss() {
        if (isShowing()) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    /** @param progress 0..100 */
    public void setProgress(float progress) {
        if (root == null) {
            return;
        }
        // The value is clamped and then truncated: 57.9 shows 57, -3 shows 0, and 130 shows 100.
        int p = (int) Math.max(0, Math.min(100, progress));
        bar.setProgress(p);
        // The label is formatted from a string resource with the whole percentage as its argument.
        label.setText(root.getContext().getString(R.string.rhythm2_exporting, p));
    }
}
