package com.weldalin.rythmapp.rateconfig;

import static com.cynefen.slideshow.GifTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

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
}
