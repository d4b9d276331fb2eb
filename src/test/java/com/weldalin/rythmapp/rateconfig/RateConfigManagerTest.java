package com.weldalin.rythmapp.rateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalin.rythmapp.MainActivity;
import com.weldalin.rythmapp.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateConfigManagerTest {

    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

    @Test
    public void defaultsReachTheSettingsWhenTheFetchFails() {
        new RateConfigManager(activity).fetchRemoteConfig(activity);
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("app_setup", 0);
        assertEquals("true", prefs.getString("rate_config", null));
        assertEquals("1", prefs.getString("rate_max_times_per_day", null));
    }

    @Test
    public void homeShowsTheRatePromptOnceADayWithTheShippedDefaults() {
        startHome();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ShadowAlertDialog.reset();
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** From the app's start: the splash, whose fetch applies the defaults, then home after 2 s. */
    private void startHome() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }
}
