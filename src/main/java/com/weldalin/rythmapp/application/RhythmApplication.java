/*
 * Sets up the application according to which of its processes is starting. onCreate looks up the
 * current process name by pid. The main process initialises ad, routing, analytics and module
 * SDKs, while the ":SaveService" process only configures native audio. Every process then creates
 * the conversion notification channel on API 26+, loads the GPU image library, and builds a
 * memory-bounded LRU image cache exposed through getImageCache.
 */
package com.weldalin.rythmapp.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.collection.LruCache;
import androidx.multidex.MultiDexApplication;

import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.ads.AudienceNetworkAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.gms.ads.MobileAds;
import com.prirara.video.editor.effect.libads.AdActivityTracker;
import com.prirara.video.editor.effect.libads.AdManager;
import com.weldalin.rythmapp.activity.BaseActivity;
import com.weldalin.rythmapp.cache.CacheEntry;

import java.util.Iterator;
import java.util.List;

import org.cynefen.mediautils.audio.AudioNativeUtils;
import org.cynefen.slideshow.save.ConvertService;
import org.photoart.lib.filter.gpu.GPUImageNativeLibrary;

public class RhythmApplication  extends MultiDexApplication {

    private LruCache<Integer, CacheEntry> imageCache;
    public static boolean enabled = true;


    /**
     * Walks the running app processes until one has the given pid. Returns null when
     * ActivityManager or its process list is unavailable, or when no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        if(activityManager == null) {
            return null;
        } else {
            List processes = activityManager.getRunningAppProcesses();
            if(processes == null) {
                return null;
            } else {
                Iterator iterator = processes.iterator();

                ActivityManager.RunningAppProcessInfo info;
                do {
                    if(!iterator.hasNext()) {
                        return null;
                    }

                    info = (ActivityManager.RunningAppProcessInfo)iterator.next();
                } while(info.pid != pid);

                return info.processName;
            }
        }
    }

    /**
     * All the calls share one try block, so an exception in any of them skips the calls after it
     * and is only logged.
     */
    private void initSdks() {
        try {
            AdActivityTracker.init(this);
            AdActivityTracker.getInstance(this).setListener(new AdActivityTracker.Listener() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onActivity(Activity activity) {
                    BaseActivity.resumeAdPending = true;
                }
            });
            AdManager.getInstance().init(this);
            ARouter.init(this);
            MobileAds.initialize(this);
            if (!AudienceNetworkAds.isInitialized(this)) {
                AudienceNetworkAds.initialize(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isTestMode() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any of the initialisers below run.
        video.common.AppContextHolder.context = this;
        org.cynefen.slideshow.activity.SlideshowInitializer.init(this);
        String processName = getProcessName(this, android.os.Process.myPid());
        // A null processName also fails this test, so an unrecognised process gets neither the
        // SDKs nor the audio config.
        if (!getPackageName().equals(processName)) {
            if ((getPackageName() + ":SaveService").equals(processName)) {
                AudioNativeUtils.initConfig(this);
            }
        } else {
            initSdks();
            try {
                // Configured to capture uncaught exceptions and include background sessions, with
                // SDK logging turned off.
                FlurryAgent.Builder builder = (new FlurryAgent.Builder()).withLogEnabled(false).withCaptureUncaughtExceptions(true).withIncludeBackgroundSessionsInMetrics(true).withLogLevel(2).withPulseEnabled(false).withPerformanceMetrics(FlurryPerformance.ALL);
                builder.build(this, "YOUR_FLURRY_API_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (isTestMode()) {
                    lib.sdk.core.module.setup.ModuleSetup.enableDebugLog();
                    lib.sdk.core.module.setup.ModuleSetup.enableDebugMode();
                }
                lib.sdk.core.module.setup.ModuleSetup.init(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // Runs in every process, not just the main one; the channel API itself needs API 26.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        GPUImageNativeLibrary.initGpuNativeLibrary(this);
        // maxMemory is the maximum heap the VM may use. The cache gets an eighth
        // of it in KB. For example, a 64 MB heap gives 65536 KB and an 8192 KB budget.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        // Entries are evicted least recently used first once the sum of their sizeOf values
        // exceeds cacheSize.
        imageCache = new LruCache<Integer, CacheEntry>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, CacheEntry bitmap) {
                // CacheEntry.size must be in KB to match the budget unit.
                return bitmap.size;
            }
        };
    }

    public void createNotificationChannel() {
        // The service's channel id doubles as the user-visible channel name. Sound, vibration and
        // the badge are turned off for this channel. Creating a channel that already exists does
        // not change it.
        NotificationChannel channel = new NotificationChannel(ConvertService.channelId
                , ConvertService.channelId, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns null until onCreate has built the cache.
     */
    public LruCache<Integer, CacheEntry> getImageCache() {
        return imageCache;
    }

}
