package org.nordavia.lib.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts density-independent sizes to pixels and reads the screen size.
 */
public class DensityUtil {

    /**
     * Pixels for a size in dp, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the navigation bar at the bottom of the screen, in dp; 0 when there is none.
     */
    public static int getBottomFootDp(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id == 0) {
            return 0;
        }
        return (int) (res.getDimensionPixelSize(id) / res.getDisplayMetrics().density + 0.5f);
    }
}
