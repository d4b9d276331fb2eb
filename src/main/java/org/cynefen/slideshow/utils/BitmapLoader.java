/*
 * Decodes the image that a TransRes points to on a new background thread, from the app's assets
 * or, for an online resource already downloaded, from its local file. When caching is on, the
 * shared BitmapMemoryCache is checked first under the same path later used to store the decoded
 * bitmap. onStart and onError run on the worker thread, while onLoaded is posted through a
 * Handler.
 */
package org.cynefen.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

import org.cynefen.slideshow.trans.TransRes;

public class BitmapLoader {

    private Context context;
    private TransRes resource;
    /**
     * When false, loadInBackground neither reads from nor writes to the memory cache.
     */
    private boolean useCache = false;

    public interface LoadCallback {
        void onStart();

        void onError();
        void onLoaded(Bitmap bitmap, TransRes resource);
    }

    public BitmapLoader(Context context, TransRes res, boolean useCache) {
        this.context = context;
        this.resource = res;
        this.useCache = useCache;
    }

    /**
     * Sets the callback before starting the thread, because the worker reads the callback field
     * only when it runs.
     */
    public static void load(Context context, TransRes res, LoadCallback callback, boolean useCache) {
        BitmapLoader loader = new BitmapLoader(context, res, useCache);
        loader.setCallback(callback);
        loader.loadInBackground();
    }

    private LoadCallback callback;


    /**
     * Handler() binds to the Looper of the thread that constructs the loader, so that thread needs
     * a Looper (normally the main thread), and onLoaded is delivered there.
     */
    private final Handler handler = new Handler();

    /**
     * Each call starts its own thread, and nothing stops two loads of one resource from decoding
     * at the same time.
     */
    public void loadInBackground() {

        final BitmapMemoryCache memoryCache = BitmapMemoryCache.getInstance();
        // Null when caching is disabled, so the cache is neither read nor written.
        final BitmapMemoryCache useMemoryCache = useCache ? memoryCache : null;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (callback != null) {
                        callback.onStart();
                    }

                    long timeStart = System.currentTimeMillis();
                    Bitmap targetObj = null;

                    //use cache first
                    if (useMemoryCache != null && !useMemoryCache.isEmpty()) {
                        // The cache key is the asset path for assets and the local file path for
                        // downloaded online resources. Any other resource gets no lookup.
                        if (resource.getSaveType() == TransRes.ResSaveType.ASSETS)
                            targetObj = useMemoryCache.get(resource.getAssetPath());
                        else if (resource.getSaveType() == TransRes.ResSaveType.ONLINE && resource.isDownloaded()) {
                            targetObj = useMemoryCache.get(resource.getLocalPath());
                        }
                    }

                    // A recycled cached bitmap counts as a miss and is decoded again. For a
                    // resource that is neither an asset nor a downloaded online file, targetObj
                    // stays null, and onLoaded then receives null.
                    if (targetObj == null || targetObj.isRecycled()) {
                        if (resource.getSaveType() == TransRes.ResSaveType.ASSETS) {
                            InputStream in = context.getAssets().open(resource.getAssetPath());
                            try {
                                targetObj = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                        } else if (resource.getSaveType() == TransRes.ResSaveType.ONLINE && resource.isDownloaded()) {
                            targetObj = BitmapFactory.decodeFile(resource.getLocalPath());
                        }
                    }

                    Log.i("SlideShow", "getImage coast:" + (System.currentTimeMillis() - timeStart));

                    // Only a live bitmap is stored, under the same key used for lookup, so a cache
                    // hit is put back under its existing key.
                    if (useMemoryCache != null && targetObj != null && !targetObj.isRecycled()) {
                        if (resource.getSaveType() == TransRes.ResSaveType.ASSETS)
                            useMemoryCache.put(resource.getAssetPath(), targetObj);
                        else if (resource.getSaveType() == TransRes.ResSaveType.ONLINE && resource.isDownloaded()) {
                            useMemoryCache.put(resource.getLocalPath(), targetObj);
                        }
                    }

                    final Bitmap result = targetObj;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(result, resource);
                            }
                        }
                    });

                } catch (Exception exception) {
                    // Any failure, such as a missing asset, calls onError directly on the worker
                    // thread, and onLoaded is not called.
                    if (callback != null) {
                        callback.onError();
                    }
                }

            }
        }).start();
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

}
