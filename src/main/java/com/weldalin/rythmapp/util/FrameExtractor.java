/*
 * Static media helpers. getVideos queries MediaStore for videos of at least a minimum length,
 * newest first. createVideoRes and createImageRes wrap a path in an editor item, and prepareItems
 * then fills the video items' metadata through MediaMetadataRetriever. extractFrame grabs one
 * frame and can scale it, and getThumbnailUri caches a first frame as a JPEG. Each retriever is
 * released in a finally block, and retriever failures become null, zeros or a skipped item.
 */
package com.weldalin.rythmapp.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.weldalin.rythmapp.model.LocalMediaItem;

import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.service.DMImageMediaItem;
import org.photoart.lib.video.service.BMVideoMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Media helpers of the pickers and the film strips: MediaStore query, items, metadata, frames. */
public class FrameExtractor {

    /** Videos of the MediaStore at least minDurationMs long, newest first. */
    public static List<LocalMediaItem> getVideos(Context context, long minDurationMs) {
        List<LocalMediaItem> videos = new ArrayList<>();
        // Order matters: the loop reads _ID, DATA and DURATION by index 0, 1 and 2.
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        // The minimum is bound as a selection argument, and the cursor closes through
        // try-with-resources. A null cursor yields an empty list.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Video.Media.DURATION + " >= ?", new String[]{String.valueOf(minDurationMs)},
                MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // A content uri is built from the row id.
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                videos.add(new LocalMediaItem(cursor.getString(1), uri, cursor.getLong(2), true));
            }
        }
        return videos;
    }

    /** A video item for the editor; prepareItems fills its metadata. */
    public static BMVideoMediaItem createVideoRes(Context context, String path) {
        // A null path gives null instead of an item.
        if (path == null) {
            return null;
        }
        BMVideoMediaItem item = new BMVideoMediaItem();
        item.setPath(path);
        return item;
    }

    public static DMImageMediaItem createImageRes(Context context, String path) {
        if (path == null) {
            return null;
        }
        DMImageMediaItem item = new DMImageMediaItem();
        item.setPath(path);
        return item;
    }

    /** Reads length, size, rotation, frame rate and bit rate of every video item. */
    public static void prepareItems(Context context, List<DMMediaItemRes> items) {
        for (DMMediaItemRes item : items) {
            // Only video items get metadata; other items are passed over.
            if (!(item instanceof BMVideoMediaItem)) {
                continue;
            }
            // A fresh retriever is made per item and released in finally even when setDataSource
            // throws.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.getPath());
                int duration = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Kept as a float so the frame-rate division is not integer division. For example,
                // 750 frames over 30000 ms gives round(750 × 1000 / 30000) = 25. A zero duration
                // or frame count falls back to 25.
                float frames = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                ((BMVideoMediaItem) item).setMetadata(duration,
                        readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                        readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                        readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                        duration > 0 && frames > 0 ? Math.round(frames * 1000 / duration) : 25,
                        readInt(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE));
            } catch (RuntimeException e) {
                // A file that fails to read gets no setMetadata call, and the loop goes on to the
                // next item.
                e.printStackTrace();
            } finally {
                try {
                    // Errors from release are swallowed so they don't replace the result.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static int readInt(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            // A missing key or non-numeric text reads as 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "mm:ss" of a time in ms. */
    public static String formatTime(int ms) {
        // Minutes are not capped at 60: 3725000 ms gives 62:05. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** The frame at timeMs scaled to width x height, or null. */
    public static Bitmap extractFrame(String path, int timeMs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The retriever takes microseconds, hence × 1000L; the long also avoids int overflow.
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be the exact time.
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // A width or height of zero or less means no scaling, which is how getThumbnailUri
            // calls it.
            if (frame == null || width <= 0 || height <= 0) {
                return frame;
            }
            return Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A cached first-frame thumbnail of the video at path, made on first use; null on failure. */
    public static Uri getThumbnailUri(Context context, String path) {
        // The file is keyed by the path's hashCode in hex, so later calls with the same path find
        // the file made earlier.
        File file = new File(context.getCacheDir(), "thumbs/" + Integer.toHexString(path.hashCode()) + ".jpg");
        if (!file.exists()) {
            Bitmap frame = extractFrame(path, 0, 0, 0);
            if (frame == null) {
                return null;
            }
            // Creates the thumbs folder on first use.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Saved as a JPEG at quality 80.
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                // A write failure returns null.
                return null;
            }
        }
        return Uri.fromFile(file);
    }
}
