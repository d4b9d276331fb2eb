package org.nordavia.lib.activity;

import android.app.ProgressDialog;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

/** The base of the library's screens: a modal "please wait" dialog and the window style. */
public class DMFragmentActivityTemplate extends FragmentActivity {
    private ProgressDialog processDialog;

    public void showProcessDialog() {
        if (processDialog == null) {
            processDialog = new ProgressDialog(this);
            processDialog.setCancelable(false);
            processDialog.setIndeterminate(true);
        }
        if (!isFinishing() && !processDialog.isShowing()) {
            processDialog.show();
        }
    }

    public void dismissProcessDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    /** Style 1 keeps the screen on while the screen shows, as long saves need; 0 leaves the window as it is. */
    protected void initActivityStyle(int style) {
        if (style == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        dismissProcessDialog();
        super.onDestroy();
    }
}
