package com.eldanor.sidebar.movies;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Holds cached bitmaps in RAM memory.
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> {

    /**
     * size is a budget in kilobytes, the same unit sizeOf returns.
     */
    public BitmapMemoryCache(int size) {
        super(size);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // return size in kilobytes (default is in bytes)
        return bitmapSize(key, bitmap);
    }

    /**
     * Integer division, so a bitmap under 1024 bytes counts as 0 KB.
     */
    protected int bitmapSize(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    /**
     * Cache poster bitmap only if not already present
     * @param key Cache key to store bitmap
     * @param bitmap Bitmap to cache to memory
     */
    public void cacheIfAbsent(String key, Bitmap bitmap) {
        // An existing entry is kept and not replaced; get also marks the key as recently used.
        Bitmap cached = getBitmap(key);
        if(cached == null) {
            put(key, bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return get(key);
    }

}
