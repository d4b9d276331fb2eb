/*
 * Keeps one process-wide saver that compresses a configured map of bitmaps to files on a
 * single-thread executor, using each map key as the output path. Calls go in order: init creates
 * the instance and a fresh executor, configure supplies the map, format and recycle tags,
 * setCallback sets the listener, and then saveBitmaps queues the work. Results are posted through
 * a Handler bound to the thread that created the saver. shutdown drops the configured map and
 * clears it after any save already running.
 */
package org.cynefen.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapSaver {

    private static BitmapSaver instance;

    public static BitmapSaver getInstance() {
        return instance;
    }

    /**
     * Repeated calls reuse the instance but restart the executor, and that restart's shutdown
     * discards any map configured earlier, so configure must follow init.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BitmapSaver();
        }

        instance.startExecutor();
    }

    /**
     * Afterwards getInstance returns null until init runs again.
     */
    public static void release() {
        if (instance != null)
            instance.shutdown();

        instance = null;
    }

    private Context context;

    private final Handler mainHandler = new Handler();

    private ExecutorService executor;

    Bitmap.CompressFormat compressFormat;
    /**
     * The map field is read when the task runs, not when it is queued. If shutdown happens in
     * between, the field is null and the callback receives onSaved(null).
     */
    public void saveBitmaps() {

        executor.submit(new Runnable() {
            @Override
            public void run() {

                final Map<String, Bitmap> bitmaps = BitmapSaver.this.bitmaps;
                if (bitmaps == null) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSaved(null);
                            }
                        });
                    }

                    return;
                }

                FileOutputStream fos = null;
                try {

                    Iterator it = bitmaps.keySet().iterator();
                    List<String> result = new ArrayList<>();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        Bitmap bitmap = bitmaps.get(key);
                        // Null or recycled entries are skipped and left out of the result, so the
                        // list holds only the paths actually written.
                        if (bitmap == null || bitmap.isRecycled()) {
                            continue;
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(compressFormat, 100, baos);
                        byte[] buffer = baos.toByteArray();
                        int len = buffer.length;
                        // The key is used directly as a file path, and an existing file there is
                        // overwritten. An exception at any step ends the loop, so later entries
                        // are not written and onError is reported instead of onSaved.
                        fos = new FileOutputStream(key);
                        fos.write(buffer, 0, len);
                        fos.close();
                        baos.close();
                        result.add(key);

                        // bitmaps tagged "Recycle" are freed once written
                        if (recycleTags != null) {
                            String keyTag = recycleTags.get(key);
                            // The tag is compared ignoring case, and recycling happens only after
                            // the bytes are written. After a save, the caller's tagged bitmap can
                            // no longer be drawn.
                            if (keyTag != null && "Recycle".equalsIgnoreCase(keyTag)){
                                if(!bitmap.isRecycled())
                                    bitmap.recycle();
                            }
                        }
                    }

                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSaved(result);
                            }
                        });
                    }

                } catch (final Exception e) {

                    // This closes a stream left open when writing failed. Close errors are
                    // swallowed so that onError still fires.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {

                        }
                    }

                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }

                }
            }
        });
    }

    public void startExecutor() {

        // Shutting down the old executor also nulls the context and clears the currently
        // configured map.
        if (executor != null)
            shutdown();

        // One thread serialises saves, so queued saveBitmaps calls run one after another in
        // submission order.
        executor = Executors.newFixedThreadPool(1);
    }

    private Map<String, Bitmap> bitmaps;
    private Map<String, String> recycleTags;
    public void configure(Context context, Map<String, Bitmap> bitmaps, Bitmap.CompressFormat compressFormat, Map<String, String> recycleTags) {
        this.bitmaps = bitmaps;
        this.context = context;
        this.compressFormat = compressFormat;
        this.recycleTags = recycleTags;
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    SaveCallback callback;

    /**
     * Queueing the clear lets a save already running finish with its own reference before the map
     * is emptied. executor.shutdown still runs queued tasks and then rejects new ones. The cleared
     * map is the caller's own object, because configure stores the reference it is given.
     */
    public void shutdown() {

        context = null;

        final Map<String, Bitmap> oldBitmaps = bitmaps;
        bitmaps = null;

        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (oldBitmaps != null) {
                        oldBitmaps.clear();
                    }
                }
            });
            executor.shutdown();
        } else if (oldBitmaps != null) {
            oldBitmaps.clear();
        }
    }

    public interface SaveCallback {
        void onError(Exception error);

        void onSaved(List<String> files);
    }
}
