/*
 * Starts a background video conversion and shows its progress until the result can be shared.
 * onCreate reads the conversion parameters from the launching intent, registers a receiver for the
 * service's broadcasts, and starts ConvertService while keeping the screen on. ConvertReceiver
 * turns each broadcast into a Message whose arg1 is a percentage, or 111 for success.
 * ProgressHandler feeds that value to updateProgress, which opens ShareActivity once it passes
 * 100. Errors, interruptions and the back key stop the service and finish the screen; onDestroy
 * unregisters the receiver, stops a running service and frees the loading animation.
 */
package com.weldalin.rythmapp.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.util.ToastCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.save.ConvertService;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class VideoShareActivity extends com.weldalin.rythmapp.util.BaseActivity {
    private VideoConvertParam convertParam;
    private String savePath;
    private ConvertReceiver convertReceiver;

    private TextView progressView;

    /**
     * Created along with the activity on the main thread, so it uses the main looper and
     * handleMessage runs where views can be changed.
     */
    public Handler handler = new ProgressHandler(this);

    private GifDrawable gifDrawable;

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Messages that arrive after the activity is collected are dropped.
     */
    public static class ProgressHandler extends Handler {
        WeakReference<VideoShareActivity> activityRef;

        ProgressHandler(VideoShareActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public VideoShareActivity getActivity() {
            return activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                VideoShareActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                int progress = msg.arg1;
                // Any positive value reveals the percentage text; a step of 0 leaves it hidden but
                // still updates the text.
                if (progress > 0) {
                    activity.onConvertProgress();
                }
                activity.updateProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class ConvertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int state = intent.getIntExtra("state", -1);
                if (state == ConvertService.stateProgress) {
                    int step = intent.getIntExtra("step", 0);
                    // Clamping to 0..99 keeps ordinary progress at or below 100, so only the
                    // success value 111 passes the greater-than-100 test in updateProgress.
                    if (step < 0) {
                        step = 0;
                    }
                    if (step >= 100) {
                        step = 99;
                    }
                    int reverseQualityValue = getIntent().getIntExtra("reverseQualityValue", -1);
                    // map the step into the 50-100 range
                    if (reverseQualityValue != -1) {
                        // For example, step 40 becomes 50 + 20 = 70, and step 99 becomes 50 +
                        // (int) 49.5 = 99.
                        step = 50 + (int) (step/100.0f*50);
                    }
                    Message message = new Message();
                    message.arg1 = step;
                    handler.sendMessage(message);
                } else if (state == ConvertService.stateSuccess) {
                    Message message = new Message();
                    // Any value above 100 makes updateProgress open ShareActivity; 111 only has to
                    // exceed that threshold.
                    message.arg1 = 111;
                    handler.sendMessage(message);
                    allowScreenOff();
                } else if (state == ConvertService.stateError
                        || state == ConvertService.stateNoVideoTrack
                        || state == ConvertService.stateAborted
                        || state == ConvertService.stateUnsupportedFormat
                        || state == ConvertService.stateSaved) {
                    // Each of these states ends with a toast and stopConvertService, which
                    // finishes the screen and stops the service without opening ShareActivity.
                    ToastCompat.showToast(context, "video not saved", Toast.LENGTH_SHORT);
                    stopConvertService();
                } else if (state == ConvertService.stateInterrupted) {
                    ToastCompat.showToast(context, "video not saved", Toast.LENGTH_SHORT);
                    stopConvertService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Compares className with the class name of each service ActivityManager reports as running. A
     * null or empty list counts as not running.
     */
    public   boolean isServiceRunning(Context mContext,String className) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (serviceList == null || !(serviceList.size()>0)) {
            return false;
        }

        for (int i=0; i<serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo item = serviceList.get(i);
            if (item.service.getClassName().toString().equals(className) == true) {
                return true;
            }

        }

        return false;
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        // 防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void registerConvertReceiver() {
        IntentFilter filter = new IntentFilter();
        convertReceiver = new ConvertReceiver();
        filter.addAction(ConvertService.convertAction);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
            // other apps cannot reach it.
            registerReceiver(convertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(convertReceiver, filter);
        }
    }

    private boolean isConvertServiceRunning() {
        return isServiceRunning(this, "org.cynefen.slideshow.save.ConvertService");
    }

    /**
     * Finishes first, then stops the service. Any exception is only logged, so callers on the
     * receiver and back-key paths still return normally.
     */
    private void stopConvertService() {
        try {
            finish();
            stopService(new Intent(this, ConvertService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each progress step above 0: from then on the percentage shows under the loading
     * animation.
     */
    private void onConvertProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Values above 100 mean success: ShareActivity opens with savePath as its uri extra, then the
     * screen closes and the service stops. Lower values only refresh the percentage text.
     */
    private void updateProgress(int progress) {
        try {
            if (progress > 100) {
                if (!TextUtils.isEmpty(savePath)) {
                    startActivity(new Intent(this, ShareActivity.class).putExtra("uri", savePath));
                }
                stopConvertService();
            } else {
                if (progressView != null) {
                    progressView.setText("progress: " + progress + " %");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);
        convertParam = getIntent().getParcelableExtra("param");
        // Both checks finish before the receiver is registered, so onDestroy sees a null
        // convertReceiver and skips unregistering.
        if (convertParam == null) {
            finish();
            return;
        }
        savePath = convertParam.outputPath;
        if (TextUtils.isEmpty(savePath)) {
            finish();
            return;
        }
        TextView textView = findViewById(R.id.filePath);
        progressView = findViewById(R.id.progress);
        if (textView != null) {
            textView.setText("Save to:" + savePath);
        }
        try {
            GifImageView imageView = findViewById(R.id.loadingImage);
            gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
            imageView.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        registerConvertReceiver();
        Intent intent = new Intent(getApplicationContext(), ConvertService.class);

        // Sets the class loader that can rebuild the VideoConvertParam Parcelable when the service
        // unpacks the extras.
        intent.setExtrasClassLoader(VideoConvertParam.class.getClassLoader());
        intent.putExtra("param", convertParam);

        keepScreenOn();
        // From API 26 the service is started as a foreground service, and it must then post a
        // notification through startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (convertReceiver != null) {
            unregisterReceiver(convertReceiver);
            convertReceiver = null;
        }
        try {
            // Stops a conversion that is still running when the screen goes away, for example
            // after the system destroys it.
            if (isConvertServiceRunning()) {
                stopService(new Intent(getApplicationContext(), ConvertService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (gifDrawable != null) {
            // Recycling frees the GIF's native frame buffer, and clearing the callback drops its
            // link to the view.
            gifDrawable.recycle();
            gifDrawable.setCallback(null);
            gifDrawable = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: instead of the default finish, it stops the conversion service
        // as well as closing the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            stopConvertService();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
