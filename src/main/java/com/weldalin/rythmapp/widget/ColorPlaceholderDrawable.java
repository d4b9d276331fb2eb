/*
 * A solid-colour drawable whose intrinsic width and height both come from one dimension resource,
 * so any view or loader that sizes it by its intrinsic size gets a square of that size, where a
 * plain ColorDrawable reports -1 for both.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

public class ColorPlaceholderDrawable extends ColorDrawable {

    private Context context;

    public ColorPlaceholderDrawable(Context context, int color) {
        super(color);
        // Keeps the application context rather than the one passed in, so the drawable holds no
        // reference to an activity's context.
        this.context = context.getApplicationContext();
    }

    @Override
    public int getIntrinsicHeight() {
        // Both getters read the same dimension, converted to pixels and truncated to int, on every
        // call, so the square follows any configuration change.
        return (int)context.getResources().getDimension(2131165745);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)context.getResources().getDimension(2131165745);
    }
}
