package com.weldalin.rythmapp.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.util.ContactInfo;
import com.weldalin.rythmapp.util.ShareHelper;

/**
 * The rate-dialog settings that RateConfigManager takes from the remote config, and the rate prompt
 * that the home screen shows with them.
 */
public class AppSetup {

    private static final String PREFS = "app_setup";
    private static final String KEY_RATE_CONFIG = "rate_config";
    private static final String KEY_RATE_MAX_TIMES_PER_DAY = "rate_max_times_per_day";
    private static final String KEY_RATE_SHOWN_DAY = "rate_shown_day";
    private static final String KEY_RATE_SHOWN_COUNT = "rate_shown_count";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setRateConfig(Context context, String value) {
        prefs(context).edit().putString(KEY_RATE_CONFIG, value).apply();
    }

    public static void setRateMaxTimesPerDay(Context context, String value) {
        prefs(context).edit().putString(KEY_RATE_MAX_TIMES_PER_DAY, value).apply();
    }

    /**
     * Asks for a rating when the rate config is "true", at most the configured number of times a
     * day (once when the setting is not a number).
     */
    public static void setup(final Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!"true".equals(prefs.getString(KEY_RATE_CONFIG, "false"))) {
            return;
        }
        int maxTimes;
        try {
            maxTimes = Integer.parseInt(prefs.getString(KEY_RATE_MAX_TIMES_PER_DAY, "1"));
        } catch (NumberFormatException e) {
            maxTimes = 1;
        }
        long today = System.currentTimeMillis() / 86400000L;
        int shown = prefs.getLong(KEY_RATE_SHOWN_DAY, -1) == today ? prefs.getInt(KEY_RATE_SHOWN_COUNT, 0) : 0;
        if (shown >= maxTimes) {
            return;
        }
        prefs.edit().putLong(KEY_RATE_SHOWN_DAY, today).putInt(KEY_RATE_SHOWN_COUNT, shown + 1).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) ->
                        ShareHelper.openWith(activity, ContactInfo.appLink(), activity.getString(R.string.rate_now)))
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
