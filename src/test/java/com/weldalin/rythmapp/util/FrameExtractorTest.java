/*
 * A Robolectric test for FrameExtractor. A fake media provider registered under the media
 * authority answers the video query with one row, and ShadowMediaMetadataRetriever supplies
 * metadata for that file. The test checks three things. First, the minimum duration reaches the
 * query as its first selection argument. Second, the row becomes a video item whose URI ends in
 * the row's id. Third, prepareItems fills the video resource with duration, size, rotation and
 * frame rate, while the image resource keeps its path.
 */
package com.weldalin.rythmapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.weldalin.rythmapp.model.LocalMediaItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.service.DMImageMediaItem;
import org.photoart.lib.video.service.BMVideoMediaItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FrameExtractorTest {

    /** A MediaStore holding one video long enough for the query. */
    public static class Media extends ContentProvider {
        /**
         * Remembers the first selection argument so the test can check the duration threshold that
         * getVideos sends.
         */
        String selectionArg;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Reads args[0] directly, so the query under test must pass at least one selection
            // argument.
            selectionArg = args[0];
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has three values in the caller's projection order. The test reads 7 back as
            // the URI's last segment and the path as the item's path.
            cursor.addRow(new Object[]{7, "/sdcard/DCIM/a.mp4", 5000L});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void buildsVideoAndImageItemsFromTheMediaStore() {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        String path = "/sdcard/DCIM/a.mp4";
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // 150 frames over 5000 ms is 30 per second, which matches the frame rate expected below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "150");

        // 1000 is the minimum duration. It arrives in the query as the string "1000", and only the
        // single row comes back.
        List<LocalMediaItem> videos = FrameExtractor.getVideos(RuntimeEnvironment.getApplication(), 1000L);
        assertEquals("1000", media.selectionArg);
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).isVideo());
        assertTrue(videos.get(0).getUri().toString().endsWith("/7"));

        List<DMMediaItemRes> items = new ArrayList<>();
        // Uses the path read back from the store, so createVideoRes finds the metadata registered
        // for the same DataSource.
        items.add(FrameExtractor.createVideoRes(RuntimeEnvironment.getApplication(), videos.get(0).getPath()));
        DMImageMediaItem image = FrameExtractor.createImageRes(RuntimeEnvironment.getApplication(), "/sdcard/b.jpg");
        items.add(image);
        FrameExtractor.prepareItems(RuntimeEnvironment.getApplication(), items);

        // The cast means createVideoRes must return a BMVideoMediaItem once prepareItems has run.
        BMVideoMediaItem video = (BMVideoMediaItem) items.get(0);
        assertEquals(path, video.getPath());
        assertEquals(5000, video.getDuration());
        assertEquals(1280, video.getVideoWidth());
        assertEquals(720, video.getVideoHeight());
        assertEquals(90, video.getRotation());
        assertEquals(30, video.getFrameRate());
        assertEquals("/sdcard/b.jpg", image.getPath());
    }
}
