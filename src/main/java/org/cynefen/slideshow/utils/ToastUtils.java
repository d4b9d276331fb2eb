/*
 * Shows short messages as Android toasts from text or a string resource id; the id overload of
 * show just forwards to showRes, and each call builds a new toast.
 */
package org.cynefen.slideshow.utils;

import android.content.Context;
import android.widget.Toast;

/** Toasts of the slideshow and GIF screens. */
public class ToastUtils {
    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        showRes(context, resId, duration);
    }

    public static void showRes(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
