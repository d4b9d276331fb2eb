/*
 * Builds and shows a new AlertDialog on every show call, with cancel and OK buttons. OK calls the
 * listener if one was given; cancel only closes. The context must carry an AppCompat theme for
 * this AlertDialog.
 */
package com.weldalin.rythmapp.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.weldalin.rythmapp.R;

/** Asks whether to leave the screen; the listener is told on yes. */
public class ExitConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    private final ConfirmListener listener;
    private final Context context;

    public ExitConfirmDialog(ConfirmListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.rhythm2_exit_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With a null listener, OK just closes the dialog.
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .show();
    }
}
