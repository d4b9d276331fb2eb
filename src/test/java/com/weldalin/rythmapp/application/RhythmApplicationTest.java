/*
 * Checks the application that Robolectric starts. It stores itself in AppContextHolder.context and
 * registers the notification channel named by ConvertService.channelId. Its image cache counts
 * each entry by its size field, so one entry of size 300 gives a cache size of 300 rather than 1.
 */
package com.weldalin.rythmapp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import com.weldalin.rythmapp.cache.CacheEntry;

import org.cynefen.slideshow.save.ConvertService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RhythmApplicationTest {

    @Test
    public void startSetsTheContextTheSaveChannelAndAnImageCacheCountedInKb() {
        RhythmApplication app = (RhythmApplication) RuntimeEnvironment.getApplication();

        assertSame(app, video.common.AppContextHolder.context);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(ConvertService.channelId));

        CacheEntry entry = new CacheEntry();
        entry.size = 300;
        app.getImageCache().put(1, entry);
        assertEquals(300, app.getImageCache().size());
    }
}
