/*
 * Shows a finished video with its path and a rounded thumbnail, and lets the user send it to an
 * app, open it in a viewer, or go home. onCreate reads the path from a string extra into
 * videoPath. Each share or open action turns that path into a File and then a Uri through
 * getShareUri. Sharing checks the file and the target app first, then builds a SEND intent in
 * shareToApp. A native ad is placed in adContainer when the ad manager reports readiness, and a
 * separate ad is shown one second after creation unless the screen is already closing.
 */
package com.weldalin.rythmapp.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prirara.video.editor.effect.libads.admob.AdConfig;
import com.prirara.video.editor.effect.libads.admob.AdNativeHelper;
import com.prirara.video.editor.effect.libads.AdManager;
import com.weldalin.rythmapp.MainActivity;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.helper.AdShower;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import java.io.File;

import org.nordavia.lib.app.AppUtils;
import org.nordavia.lib.util.DensityUtil;

public class ShareActivity extends com.cynefen.slideshow.activity.BaseActivity {
    private FrameLayout adContainer;
    /**
     * Whether the native ad is in place; while false, loadAd's load-state observer stays attached.
     */
    private boolean adShown;
    /**
     * One listener serves all five share buttons. A known view id maps to a package name, or to
     * null for the button that lets the user choose, and any other id returns before shareVideo.
     */
    private View.OnClickListener shareClickListener;
    /**
     * Path string from the "uri" extra; when it is null, shareVideo returns at once.
     */
    private String videoPath;

    public ShareActivity() {
        this.shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String s = null;
                switch (view.getId()) {
                    case R.id.tt_shraing:
                        s = "com.twitter.android";
                        break;
                    case R.id.yt_sharing:
                        s = "com.google.android.youtube";
                        break;
                    case R.id.in_sharing:
                        s = "com.instagram.android";
                        break;
                    case R.id.us_sharing:
                        // no target package: let the user pick the app
                        s = null;
                        break;
                    case R.id.fb_sharing:
                        s = "com.facebook.katana";
                        break;
                    default:
                        return;
                }
                shareVideo(s);
            }
        };
    }

    private void onAdAvailable(final Boolean b) {
        this.loadAd();
    }

    /**
     * Asks the media scanner to index the file. The completion callback is empty and any failure
     * is swallowed, so the screen never waits on the scan.
     */
    private void scanMedia(String videoPath) {
        try {
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(final String s, final Uri uri) {
                }
            });
        } catch (Exception ex) {
        }
    }

    public Uri getShareUri(File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(this, "com.weldalin.rythmapp.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    private void bindShareButtons() {
        this.findViewById(R.id.yt_sharing).setOnClickListener(this.shareClickListener);
        this.findViewById(R.id.fb_sharing).setOnClickListener(this.shareClickListener);
        this.findViewById(R.id.tt_shraing).setOnClickListener(this.shareClickListener);
        this.findViewById(R.id.in_sharing).setOnClickListener(this.shareClickListener);
        this.findViewById(R.id.us_sharing).setOnClickListener(this.shareClickListener);
    }

    /**
     * Sends the video as a stream extra with type video/mp4, a fixed title and text from a string
     * resource. A null packageName lets the system offer every matching receiver, while a set one
     * limits delivery to that app. If nothing can handle the intent, the exception is only
     * printed.
     */
    private void shareToApp(final String packageName, final Uri uri) {
        try {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setPackage(packageName);
            intent.setType("video/mp4");
            intent.putExtra("android.intent.extra.TITLE", "Share Video");
            intent.putExtra("android.intent.extra.TEXT", this.getResources().getString(2131820591));
            this.startActivityForResult(intent, 10001);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the native ad only when the "share_na_as" key is enabled and the container is still
     * empty, so repeated ready signals never stack ads. If no ad is ready yet, a lifecycle-bound
     * observer retries on each load-state change and removes itself after the first success.
     */
    private void loadAd() {
        if (!AdConfig.isEnabled("share_na_as")) {
            return;
        }
        if (this.adContainer.getChildCount() != 0) {
            return;
        }
        this.adShown = AdNativeHelper.getInstance().tryShowNativeAd(this.adContainer, "share");
        if (!this.adShown) {
            AdManager.getInstance().getNativeLoadState().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    ShareActivity.this.adShown = AdNativeHelper.getInstance().showNativeAd(ShareActivity.this.adContainer, "share", false);
                    if (ShareActivity.this.adShown) {
                        AdManager.getInstance().getNativeLoadState().removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * The read-grant flag lets the app picked in the chooser read a FileProvider content Uri; a
     * null Uri does nothing.
     */
    private void openVideo(Uri uri) {
        if (uri != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "video/*");
                startActivity(Intent.createChooser(intent, "open video with:"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first try block returns early on a null path, a missing file, or a named app that is not
     * installed; in the last case a toast is shown. A null or empty package skips the install
     * check, so the choose button always reaches shareToApp.
     */
    public void shareVideo(final String s) {
        try {
            if (this.videoPath == null) {
                return;
            }
            final File file = new File(this.videoPath);
            if (!file.exists()) {
                return;
            }
            if (!TextUtils.isEmpty(s) && !AppUtils.isAppInstalled(this, s)) {
                ToastCompat.showToast(this, "app not install", 1);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // If getShareUri throws, for example for a path outside the provider's paths, the
            // outer catch prints it and nothing is shared.
            final Uri shareUri = this.getShareUri(new File(videoPath));
            if (shareUri != null) {
                shareToApp(s, shareUri);
            } else {
                try {
                    MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{this.videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            if (uri != null) {
                                shareToApp(s, uri);
                            }
                        }
                    });
                } catch (Exception ex2) {
                }
            }
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.share_activity);
        // The "uri" extra holds a file path. When it is empty, the path text, thumbnail, scan and
        // tap-to-open are skipped, but the buttons below are still bound.
        this.videoPath = this.getIntent().getStringExtra("uri");
        if (!TextUtils.isEmpty((CharSequence) this.videoPath)) {
            ((TextView) this.findViewById(R.id.path_video_txt)).setText((CharSequence) this.videoPath);
            final ImageView imageView = (ImageView) this.findViewById(R.id.thumb);
            // Crops to fill the view, shows the placeholder until loaded, and rounds the corners
            // by 5dp converted to pixels for this device's density.
            final RequestOptions transforms = new RequestOptions().centerCrop().placeholder(2131624029).transform(new RoundCornerTransform(DensityUtil.dip2px(this, 5.0f)));
            Glide.with(this).load(this.videoPath).apply(transforms).into(imageView);
            scanMedia(this.videoPath);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openVideo(getShareUri(new File(videoPath)));
                }
            });
        }
        this.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        this.findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and removes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        this.bindShareButtons();
        // The Handler is created on the main thread, so the ad runs there one second later. The
        // isFinishing check skips it if the user already left, and an exception from showing it is
        // printed, not thrown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ShareActivity.this.isFinishing()) {
                        new AdShower(false, false).show(ShareActivity.this);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 1000L);
        // Must be assigned before the ready observer is registered, because loadAd reads the
        // container's child count.
        this.adContainer = findViewById(R.id.native_ad_layout);
        AdManager.getInstance().setAutoLoad(false);
        AdManager.getInstance().getReadyState().observe(this, aBoolean -> onAdAvailable(aBoolean));
    }
}
