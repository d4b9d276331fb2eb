/*
 * Tests the path from launcher to home and the home screen's navigation. It covers the delayed
 * launch, the my-videos and settings entries, and opening a saved video through the file provider.
 * It also covers permission gating of the tiles and leaving home with two back presses. follow()
 * takes the next started intent from an activity, checks its target class and builds that screen
 * from it, so screens can be chained. Started intents are consumed in order, so any intent that
 * does not matter must be read off before the one under test.
 */
package com.weldalin.rythmapp;

import static com.cynefen.slideshow.GifTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.activity.LauncherActivity;
import com.weldalin.rythmapp.activity.MyVideoActivity;
import com.weldalin.rythmapp.activity.SingleGalleryActivity;
import com.weldalin.rythmapp.activity.SinglePhotoActivity;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.slidephoto.SlidePhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Four media permissions, in the order the result arrays below index them.
     */
    private static final String[] MEDIA = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensHomeAfterTwoSeconds() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Nothing is started before the delay has passed.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself once it hands over to home.
        assertTrue(launcher.isFinishing());
    }

    /**
     * Reading the intent removes it from the queue; building with it passes its extras to the new
     * screen.
     */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void homeEntriesOpenMyVideosAndSettings() {
        MainActivity home = startHome();

        home.findViewById(R.id.view_my_video).performClick();
        MyVideoActivity myVideos = follow(home, MyVideoActivity.class);
        // With no saved videos, the empty-state area leads on to the gallery.
        myVideos.findViewById(R.id.noresult_rl).performClick();
        follow(myVideos, SingleGalleryActivity.class);

        home.findViewById(R.id.view_setting).performClick();
        follow(home, SettingActivity.class);
    }

    @Test
    public void aTappedSavedVideoOpensThroughTheFileProvider() throws Exception {
        // An empty file is enough; the duration comes from metadata registered for its path.
        File video = new File(MusicPathResolver.basePath + app.getPackageName() + "/myvideo/clip.mp4");
        // mkdirs returns false when the folder already exists, so this requires a fresh folder.
        assertTrue(video.getParentFile().mkdirs() && video.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        MainActivity home = startHome();
        home.findViewById(R.id.view_my_video).performClick();
        MyVideoActivity myVideos = follow(home, MyVideoActivity.class);

        RecyclerView grid = myVideos.findViewById(R.id.grid_view);
        // The grid fills later. Each round sleeps 10 ms so any background work can move on, then
        // runs posted main-looper work. It stops at the first child or after 500 rounds, about 5
        // seconds.
        for (int i = 0; i < 500 && grid.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        grid.getChildAt(0).performClick();
        Intent view = shadowOf(myVideos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file-provider URI uses the "external" root followed by the path below the base path.
        assertEquals(Uri.parse("content://com.weldalin.rythmapp.fileprovider/external/" + app.getPackageName()
                + "/myvideo/clip.mp4"), view.getData());
        // The read grant lets the app that opens the intent read the shared file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void homeTilesOpenTheirPickersOncePermissionsAreHeld() {
        // All four are granted before the screen is built, so the tiles start their pickers
        // directly.
        shadowOf(app).grantPermissions(MEDIA);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.view_music).performClick();
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(SinglePhotoActivity.class.getName(), video.getComponent().getClassName());
        // The default of true means a false result must come from the intent itself.
        assertFalse(video.getBooleanExtra("mode_photo", true));
        assertEquals(ToolAdapter.ToolType.MUSIC, video.getSerializableExtra("func"));

        home.findViewById(R.id.view_slideshow).performClick();
        assertEquals(SlidePhotoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoTileWaitsForThePermissionResult() {
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted, the tap starts a permission request instead of a picker.
        denied.findViewById(R.id.view_rythm).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied).getNextStartedActivity().getAction());
        // Request code 3 with the first permission denied: nothing is started.
        denied.onRequestPermissionsResult(3, MEDIA, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertNull(shadowOf(denied).getNextStartedActivity());

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        granted.findViewById(R.id.view_rythm).performClick();
        // Reads off the permission request intent so the next read returns the picker intent.
        shadowOf(granted).getNextStartedActivity();
        // 0 is PERMISSION_GRANTED for all four.
        granted.onRequestPermissionsResult(3, MEDIA, new int[]{0, 0, 0, 0});
        Intent video = shadowOf(granted).getNextStartedActivity();
        assertEquals(SinglePhotoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(ToolAdapter.ToolType.MAGIC, video.getSerializableExtra("func"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first press only shows the toast; the second comes with no clock advance, so it
        // falls inside the two-second window and finishes home.
        home.onBackPressed();
        assertEquals(app.getString(R.string.toast_press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
