/*
 * Base for screens that show interstitial ads when closing and when coming back, and that share a
 * loading dialog. Subclasses supply ad ids and fill in initState, initListener and initView.
 * finish may keep the screen open until a back ad closes. The static resumeAdPending flag, shared
 * by all instances, is moved into the per-instance adPendingOnResume in onStart and used up in the
 * next onResume.
 */
package com.weldalin.rythmapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.prirara.video.editor.effect.libads.admob.AdConfig;
import com.prirara.video.editor.effect.libads.admob.AdmobManager;
import com.prirara.video.editor.effect.libads.AdManager;
import com.weldalin.rythmapp.R;

import org.nordavia.lib.activity.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean adPendingOnResume;

    private LoadingDialog loadingDialog;

    /**
     * onResume asks AdManager for its pending ad only when a subclass returns a non-empty id here.
     */
    protected String getInterstitialAdId() {
        return "";
    }

    protected String getBackAdId() {
        return "";
    }

    /**
     * Builds the dialog without showing it. A null or empty message hides the text view rather
     * than leaving a blank line. setAttributes is called so the dim of 0.2 reaches the window.
     */
    public static LoadingDialog createLoadingDialog(Context paramContext,
                                                    CharSequence paramCharSequence, boolean paramBoolean,
                                                    DialogInterface.OnCancelListener paramOnCancelListener) {
        LoadingDialog dialog = new LoadingDialog(paramContext,
                R.style.loading_dialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.base_loading_dialog);
        if (paramCharSequence == null || paramCharSequence.length() == 0) {
            dialog.findViewById(R.id.loading_txt).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) dialog.findViewById(R.id.loading_txt);
            txt.setText(paramCharSequence);
        }
        dialog.setCancelable(paramBoolean);
        dialog.setOnCancelListener(paramOnCancelListener);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    protected abstract void initState(Bundle savedInstanceState);

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * The layout is inflated first so the hooks can find views. Saved state is then restored,
     * listeners are attached, and views are filled last.
     */
    public void setContentAndInit(int layout, Bundle savedInstanceState) {
        setContentView(layout);
        initState(savedInstanceState);
        initListener();
        initView();
    }

    /**
     * Reuses the dialog kept from an earlier call. After dismissLoading clears it, the next call
     * builds a new dialog that the user cannot cancel.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(this, "process", false, null);
        }
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    private boolean finishingWithAd;
    /**
     * Static, so a value set while one screen is active is read by whichever BaseActivity runs
     * onStart next.
     */
    public static boolean resumeAdPending;

    @Override
    public void finish() {
        finishingWithAd = false;
        try {
            String adId = getBackAdId();
            if (!TextUtils.isEmpty(adId)) {
                if (AdConfig.isEnabled("back_main_int_as")) {
                    finishingWithAd = true;
                    // If showInterstitial reports success, the screen stays open until onAdClosed.
                    // If the ad is disabled or fails, or anything throws, the screen finishes at
                    // once.
                    boolean success = AdmobManager.getInstance()
                            .showInterstitial(this, new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    // This calls finishWithoutAd rather than finish, because
                                    // finish would try to show the back ad again.
                                    finishWithoutAd();
                                }
                            }, adId);
                    if (success) {
                        return;
                    }
                }
            }
            finishWithoutAd();
        } catch (Exception e) {
            finishWithoutAd();
        }
    }

    public void finishWithoutAd() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resumeAdPending = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
        }
        resumed = false;
    }

    private boolean resumed;

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
        }

        resumed = true;
        // The flag is cleared before showPending, so a failed attempt is not retried on a later
        // resume.
        if (adPendingOnResume) {
            adPendingOnResume = false;
            String adId = getInterstitialAdId();
            if (!TextUtils.isEmpty(adId)) {
                try {
                    AdManager.getInstance().showPending();
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (resumeAdPending) {
            // The shared flag is cleared as soon as it is copied, so only the first screen to
            // start afterwards claims the ad.
            adPendingOnResume = true;
            resumeAdPending = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
