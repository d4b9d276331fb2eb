/*
 * Home screen that wires each tile to a launch. The editor, rhythm, music, sticker, photo editor
 * and slideshow tiles go through PermissionRequests, which either starts the screen at once or
 * asks for permissions and starts it from onRequestPermissionsResult. On API 33 and above the
 * media permission variants are used, and below it the storage ones. It also enables interstitial
 * and banner ads, may show an ad on start and on the first back press, and exits only on a second
 * back press within two seconds.
 */
package com.weldalin.rythmapp;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prirara.video.editor.effect.libads.AdManager;
import com.weldalin.rythmapp.activity.MyVideoActivity;
import com.weldalin.rythmapp.activity.SinglePhotoActivity;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.helper.AdShower;
import com.weldalin.rythmapp.prefs.AppSetup;
import com.weldalin.rythmapp.slidephoto.SlidePhotoActivity;
import com.weldalin.rythmapp.util.BaseActivity;
import com.weldalin.rythmapp.util.EventTracker;

public class MainActivity extends BaseActivity {
    private ImageView imageView;
    private AnimationDrawable animation;

    /**
     * Time of the last back press that showed the exit toast. It is 0 until then, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;
    /**
     * Set on the first back press, so the exit ad is tried at most once per activity instance.
     */
    private boolean adShown;

    @Override
    protected String getPageTag() {
        return "home_act";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdManager.getInstance().preload();
        AdManager.getInstance().setInterstitialEnabled(true);
        AdManager.getInstance().setBannerEnabled(true);

        AppSetup.setup(this);

        imageView = (ImageView) findViewById(R.id.drawable_view);
        // Plain video editor: the feature is null, so the launched screen gets no func extra.
        findViewById(R.id.view_video_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TIRAMISU is API 33, where READ_MEDIA_* permissions replace the external storage
                // ones; the two paths request different sets under different codes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestVideoEditorMedia(MainActivity.this, null);
                } else {
                    PermissionRequests.requestVideoEditor(MainActivity.this, null);
                }
            }
        });

        // The rhythm, music and sticker tiles reuse the video editor path and pass MAGIC, MUSIC or
        // STICKER as the feature to open.
        findViewById(R.id.view_rythm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestVideoEditorMedia(MainActivity.this, ToolAdapter.ToolType.MAGIC);
                } else {
                    PermissionRequests.requestVideoEditor(MainActivity.this, ToolAdapter.ToolType.MAGIC);
                }
            }
        });

        findViewById(R.id.view_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestVideoEditorMedia(MainActivity.this, ToolAdapter.ToolType.MUSIC);
                } else {
                    PermissionRequests.requestVideoEditor(MainActivity.this, ToolAdapter.ToolType.MUSIC);
                }
            }
        });

        findViewById(R.id.view_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestVideoEditorMedia(MainActivity.this, ToolAdapter.ToolType.STICKER);
                } else {
                    PermissionRequests.requestVideoEditor(MainActivity.this, ToolAdapter.ToolType.STICKER);
                }
            }
        });

        findViewById(R.id.view_photo_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestPhotoEditorMedia(MainActivity.this);
                } else {
                    PermissionRequests.requestPhotoEditor(MainActivity.this);
                }
            }
        });

        findViewById(R.id.view_slideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionRequests.requestSlideShowMedia(MainActivity.this);
                } else {
                    PermissionRequests.requestSlideShow(MainActivity.this);
                }
            }
        });

        findViewById(R.id.view_my_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyVideoActivity.class));
            }
        });

        findViewById(R.id.view_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // Starting is posted so it runs once the view is attached with its drawable set. animation
        // stays null if the drawable is not an AnimationDrawable.
        final ImageView animationView = (ImageView) findViewById(R.id.animation_view);
        animationView.post(new Runnable() {
            @Override
            public void run() {
                if (animationView.getDrawable() instanceof AnimationDrawable) {
                    animation = (AnimationDrawable) animationView.getDrawable();
                    animation.start();
                }
            }
        });
        // Same helper as on back press but with the second flag false; the result is ignored here.
        new AdShower(true, false).tryShow(this);
    }

    /**
     * Opens SinglePhotoActivity without extras and logs the tap with the Rhythm label; an
     * exception from starting is printed, not thrown.
     */
    public void launchPhotoEditor() {
        try {
            Intent i = new Intent(this, SinglePhotoActivity.class);
            startActivity(i);
            EventTracker.logEvent(this, "home_category", "button", "Rhythm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as launchPhotoEditor, reached through the API 33+ media permission path.
     */
    public void launchPhotoEditorAfterPermission() {
        try {
            Intent i = new Intent(this, SinglePhotoActivity.class);
            startActivity(i);
            EventTracker.logEvent(this, "home_category", "button", "Rhythm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens SinglePhotoActivity with mode_photo false and logs the Video label. The func extra is
     * added only for a non-null feature, so the plain editor tile sends no func.
     */
    public void launchVideoEditor(ToolAdapter.ToolType feature) {
        try {
            Intent i = new Intent(this, SinglePhotoActivity.class);
            i.putExtra("mode_photo", false);
            if (feature != null) {
                i.putExtra("func", feature);
            }
            startActivity(i);
            EventTracker.logEvent(this, "home_category", "button", "Video");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as launchVideoEditor, used by the media permission path.
     */
    public void launchVideoEditorAfterPermission(ToolAdapter.ToolType feature) {
        try {
            Intent i = new Intent(this, SinglePhotoActivity.class);
            i.putExtra("mode_photo", false);
            if (feature != null) {
                i.putExtra("func", feature);
            }
            startActivity(i);
            EventTracker.logEvent(this, "home_category", "button", "Video");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts SlidePhotoActivity and logs SlideShow; unlike the editor launches, a failure to start
     * is not caught.
     */
    public void launchSlideShow() {
        Intent i = new Intent(this, SlidePhotoActivity.class);
        startActivity(i);
        EventTracker.logEvent(this, "home_category", "button", "SlideShow");
    }

    /**
     * Same as launchSlideShow, for the media permission path.
     */
    public void launchSlideShowAfterPermission() {
        Intent i = new Intent(this, SlidePhotoActivity.class);
        startActivity(i);
        EventTracker.logEvent(this, "home_category", "button", "SlideShow");
    }

    @Override
    public void onBackPressed() {
        // If the ad shows, this press is consumed and the exit check is skipped; otherwise it
        // falls through to the toast logic.
        if (!adShown) {
            adShown = true;
            AdShower adShower = new AdShower(true, true);
            if (adShower.tryShow(this)) {
                return;
            }
        }

        long now = System.currentTimeMillis();
        // Exit needs two presses within 2000 ms. A press at 10000 with none before shows the toast
        // and stores 10000. A press at 11500 (gap 1500) then finishes, while one at 12500 instead
        // (gap 2500) shows the toast again.
        if (now - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_press_back), Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
            return;
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes every permission result to PermissionRequests, which matches the request code to
        // the launch that asked for it.
        PermissionRequests.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageView != null) {
            // Reloads anim_effect into drawable_view each time the screen returns, after onStop
            // cleared it.
            imageView.setImageResource(R.drawable.anim_effect);
        }
        // Restarts the animation taken from animation_view if onStop stopped it.
        if (animation != null && !animation.isRunning()) {
            animation.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageView != null) {
            // Releases the drawable while the screen is hidden; onResume sets it again.
            imageView.setImageDrawable(null);
        }
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
    }
}
