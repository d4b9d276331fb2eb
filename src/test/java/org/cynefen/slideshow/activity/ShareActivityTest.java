/*
 * Drives ShareActivity under Robolectric. It is opened either with a file path under "uri" and a
 * "rhythm" flag, or with a VideoConvertParam under "param". The tests check what the WhatsApp
 * button starts, the toast shown when that package is absent, and that a save finishing after the
 * back dialog's "no" still ends with isSaved. A provider registered for MediaStore's authority
 * answers every insert with row 7, so the shared stream URI is known in advance.
 */
package org.cynefen.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.save.ConvertService;
import org.junit.runner.RunWith;
import org.nordavia.lib.share.SharePackages;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.videoplus.musicvideo.slideshowtemp.R;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A media store that takes the saved file's row, as the device's does for the app's own files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Only insert matters: it appends id 7 to the URI it was given. The other methods return
         * null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Creates an empty video file in the cache directory and registers the provider again. setup
     * then takes the activity through create, start and resume with the path and the rhythm flag
     * as extras.
     */
    private ShareActivity openSaved(String name, boolean rhythm) throws Exception {
        File video = new File(app.getCacheDir(), name);
        video.createNewFile();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        return Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("uri", video.getAbsolutePath()).putExtra("rhythm", rhythm)).setup().get();
    }

    @Test
    public void whatsappGetsTheSavedVideo() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = SharePackages.PACKAGE_WHATSAPP;
        // Installing a PackageInfo under WhatsApp's package name makes the shadow package manager
        // report that app as installed.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        ShareActivity activity = openSaved("done.mp4", true);

        activity.findViewById(R.id.share_whatsapp).performClick();

        // getNextStartedActivity returns the next started intent and removes it from the queue.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(SharePackages.PACKAGE_WHATSAPP, sent.getPackage());
        assertEquals("video/mp4", sent.getType());
        // The activity's media-store insert targets the external video URI, and the provider
        // appends 7 to it.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAppThatIsNotInstalledGetsNothing() throws Exception {
        // No package is installed in this test, so the button must refuse.
        ShareActivity activity = openSaved("done2.mp4", true);

        activity.findViewById(R.id.share_whatsapp).performClick();

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoOpenedByItsUriAloneIsShared() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = SharePackages.PACKAGE_WHATSAPP;
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        // rhythm is false, so the video is known only by its path.
        ShareActivity activity = openSaved("picked.mp4", false);

        activity.findViewById(R.id.share_whatsapp).performClick();

        assertEquals(SharePackages.PACKAGE_WHATSAPP, shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void aSaveThatSucceedsAfterTheBackDialogIsAnsweredNoIsKept() throws Exception {
        VideoConvertParam param = new VideoConvertParam();
        // Only the path is set; the file itself is created later, when the save "succeeds".
        param.outputPath = new File(app.getCacheDir(), "kept.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("param", param)).setup();
        ShareActivity activity = controller.get();
        activity.findViewById(R.id.share_back).performClick();
        // Answering "no" to the back dialog keeps the activity open while the save goes on.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.view_no).performClick();

        // The service writes the video and reports success.
        new File(param.outputPath).createNewFile();
        // Idling the looper delivers the broadcast to the activity's receiver before back is
        // pressed again.
        app.sendBroadcast(new Intent(ConvertService.convertAction).putExtra("state", ConvertService.stateSuccess));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.share_back).performClick();
        // "Yes" this time lets the activity finish; the result and the file are checked only after
        // destroy, so destroying must not remove the saved video.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.view_yes).performClick();
        controller.destroy();

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isSaved", false));
        assertTrue(new File(param.outputPath).exists());
    }
}
