/*
 * Reads two rating-prompt settings from Firebase Remote Config and stores each non-empty value
 * through AppSetup. fetchRemoteConfig fetches new values, activates them if the fetch succeeded,
 * and then applies the current values. If the fetch fails, it applies whatever values are already
 * active or defaulted. The FirebaseRemoteConfig instance is created lazily with default settings
 * and resource defaults, and the manager itself is a lazily created singleton.
 */
package com.weldalin.rythmapp.rateconfig;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.weldalin.rythmapp.prefs.AppSetup;

public class RateConfigManager {
    /**
     * Created on the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static RateConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The application context is kept rather than the passed context, so the long-lived singleton
     * does not hold an activity.
     */
    private Context appContext;

    public RateConfigManager(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            // Setup failures are swallowed. If getInstance throws, the field stays null and the
            // next call tries again.
            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings setting = new FirebaseRemoteConfigSettings.Builder()
                        .build();
                remoteConfig.setConfigSettingsAsync(setting);
                // Defaults come from a resource, so getString returns them for each key until
                // fetched values have been activated.
                remoteConfig.setDefaultsAsync(2132017156);
            } catch (Exception e) {

            }
        }
        return remoteConfig;
    }

    private void applyRemoteConfig() {
        // getString returns an empty string for a key with no value, and such values are skipped
        // so the settings already stored are kept.
        String isForceShowRateDialog = getRemoteConfig().getString("RateConfig");
        if (!TextUtils.isEmpty(isForceShowRateDialog)) {
            AppSetup.setRateConfig(appContext, isForceShowRateDialog);
        }

        String maxTimesPerDay = getRemoteConfig().getString("vpsv_rate_max_times_per_day");
        if (!TextUtils.isEmpty(maxTimesPerDay)) {
            AppSetup.setRateMaxTimesPerDay(appContext, maxTimesPerDay);
        }

    }

    public static RateConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new RateConfigManager(context);
        }
        return instance;
    }

    public void fetchRemoteConfig(Activity activity) {
        try {
            // 43200 is the minimum fetch interval in seconds (12 hours); a fetch within that
            // window is answered from the cache. The listener is scoped to the activity, so it is
            // removed if the activity stops before the fetch completes.
            getRemoteConfig().fetch(43200L).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        getRemoteConfig().activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> activateTask) {
                                // The values are applied whether or not activation succeeded or
                                // changed anything.
                                applyRemoteConfig();
                            }
                        });
                        return;
                    }
                    // A failed fetch still applies the currently active or default values.
                    applyRemoteConfig();
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the fetch, such as from a failed getRemoteConfig,
            // are printed and the fetch is skipped.
            e.printStackTrace();
        }
    }
}
