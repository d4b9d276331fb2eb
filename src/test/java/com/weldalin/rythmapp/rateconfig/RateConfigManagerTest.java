package com.weldalin.rythmapp.rateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalin.rythmapp.prefs.AppSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateConfigManagerTest {

    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

    @Test
    public void defaultsReachTheSettingsWhenTheFetchFails() {
        new RateConfigManager(activity).fetchRemoteConfig(activity);
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("app_setup", 0);
        assertEquals("false", prefs.getString("rate_config", null));
        assertEquals("1", prefs.getString("rate_max_times_per_day", null));
    }

    @Test
    public void ratePromptShowsAtMostTheDailyMaximum() {
        AppSetup.setRateConfig(activity, "true");
        AppSetup.setRateMaxTimesPerDay(activity, "2");

        for (int i = 0; i < 2; i++) {
            ShadowAlertDialog.reset();
            AppSetup.setup(activity);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        ShadowAlertDialog.reset();
        AppSetup.setup(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
