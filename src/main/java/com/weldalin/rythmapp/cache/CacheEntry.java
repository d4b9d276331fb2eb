package com.weldalin.rythmapp.cache;

import android.graphics.Bitmap;

/** A bitmap of the application's image cache. */
public class CacheEntry {
    public Bitmap bitmap;
    /** in KB, the unit of the cache budget */
    public int size;
}
