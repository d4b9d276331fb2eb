package org.nordavia.lib.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that BaseActivity fills with its loading layout.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
