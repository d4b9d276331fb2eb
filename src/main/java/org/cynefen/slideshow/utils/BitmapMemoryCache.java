/*
 * Keeps decoded bitmaps by string key in one process-wide LRU cache created lazily by getInstance.
 * The budget is an eighth of the heap limit in KB, e.g. 32768 KB for a 256 MB limit.
 */
package org.cynefen.slideshow.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The slideshow's shared bitmap cache, an eighth of the heap, sized in KB. */
public class BitmapMemoryCache {
    private static BitmapMemoryCache instance;
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Must use KB like the budget; a 1000×1000 ARGB_8888 bitmap counts 3906.
                    return bitmap.getByteCount() / 1024;
                }
            };

    public static synchronized BitmapMemoryCache getInstance() {
        if (instance == null) {
            instance = new BitmapMemoryCache();
        }
        return instance;
    }

    public boolean isEmpty() {
        return cache.size() == 0;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
