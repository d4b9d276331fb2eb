/*
 * Opens the home screen twice with startHome. The first start shows a rate dialog. After
 * ShadowAlertDialog's record is reset, the second start shows none.
 */
package com.weldalin.rythmapp.rateconfig;

import static com.cynefen.slideshow.GifTestSupport.startHome;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateConfigManagerTest {

    @Test
    public void homeShowsTheRatePromptOnceADayWithTheShippedDefaults() {
        startHome();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ShadowAlertDialog.reset();
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
