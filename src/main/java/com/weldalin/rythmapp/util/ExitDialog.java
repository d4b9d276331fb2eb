/*
 * Sets its own layout and text in the constructor and wires the yes and no views. Both views close
 * the dialog, and yes then calls the listener if one was given. The caller still has to call
 * show().
 */
package com.weldalin.rythmapp.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weldalin.rythmapp.R;

/**
 * Asks before leaving an editor screen. Yes runs the listener, then closes; No only closes.
 */
public class ExitDialog extends Dialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public ExitDialog(final OnConfirmListener listener, Context context) {
        super(context);
        setContentView(R.layout.dialog_exit_view);
        ((TextView) findViewById(R.id.dialog_text)).setText(R.string.are_you_back);
        findViewById(R.id.view_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, so the dialog is gone before the listener's work starts, for
                // example finishing the activity.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        findViewById(R.id.view_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
