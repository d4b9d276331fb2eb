/*
 * Splash screen. It starts the remote rating-config fetch, ignoring any failure, and underlines
 * the privacy link. It then initializes the resource and music libraries. After a 2000 ms delay it
 * opens MainActivity and closes itself, unless it was destroyed first.
 */
package com.weldalin.rythmapp.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.cynefen.slideshow.database.GifLibrary;
import com.weldalin.rythmapp.manager.MusicManager;
import com.weldalin.rythmapp.MainActivity;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.rateconfig.RateConfigManager;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicResManager;

public class LauncherActivity extends com.weldalin.rythmapp.util.BaseActivity {

    private Runnable toMainTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing here keeps the splash off the back stack below MainActivity.
            finish();
        }
    };
    /**
     * Built on the main thread, so toMainTask runs there too. The field is kept so onDestroy can
     * cancel the task.
     */
    private Handler handler = new Handler();

    /**
     * These calls run on the main thread before the delay is posted. The 2000 ms wait therefore
     * starts only after they return.
     */
    private void initSdks() {
        MagicResManager.init(this);

        //music
        MusicManager.getInstance().init(getApplicationContext());

        com.editor.base.lib.resource.magic.MagicRepository.getInstance().init(getApplicationContext());
        GifLibrary.init(this);
    }

    private void setupPrivacyLink() {
        TextView privacyLink = findViewById(R.id.privacy_link);
        TextPaint tp = privacyLink.getPaint();
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Catching Throwable keeps the splash running when no app can open the link.
                try {
                    String policyUrl = "http://203.0.113.10/Policy/Android/App/PrivacyPolicy.html";
                    Uri uri = Uri.parse(policyUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } catch (Throwable e) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        try {

            RateConfigManager rateConfigManager = RateConfigManager.getInstance(this);
            rateConfigManager.fetchRemoteConfig(this);

        } catch (Exception e) {
        }
        setupPrivacyLink();
        initSdks();

        handler.postDelayed(toMainTask, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Closing the splash within the delay stops MainActivity from opening afterwards.
            handler.removeCallbacks(toMainTask);
        }
    }
}
