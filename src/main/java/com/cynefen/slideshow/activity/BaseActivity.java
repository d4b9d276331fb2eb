/*
 * Gives activities a shared loading indicator. showLoading shows a transparent alert dialog
 * holding an inflated progress layout with an animated spinner and a processing message, and
 * hideLoading dismisses it. The dialog is created on the first showLoading call and reused for
 * later calls.
 */
package com.cynefen.slideshow.activity;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.videoplus.musicvideo.slideshowtemp.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Stays null until the first showLoading, so hideLoading does nothing before then.
     */
    private Dialog loadingDialog = null;
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        // Dismisses a dialog that is already showing, so a repeated call shows it again rather
        // than stacking a second one.
        hideLoading();

        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(this).create();
        }

        // Showing first lets the alert dialog build its own content before the custom view is
        // added over it.
        loadingDialog.show();
        Window dailogWindow = loadingDialog.getWindow();
        if (null != dailogWindow) {
            dailogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            View customView = View.inflate(BaseActivity.this, R.layout.dm_progress_custom, null);
            dailogWindow.addContentView(customView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView tv = (TextView) customView.findViewById(R.id.message);
            tv.setText(R.string.dlg_processing);

            ImageView loadingImage = (ImageView) customView.findViewById(R.id.spinnerImageView);
            // The cast needs the spinner image's background to be an AnimationDrawable; start()
            // begins its frames.
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
            animationDrawable.start();
        }
    }
}
