package com.belsato.noke.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * An LRU cache of bitmaps keyed by string, sized in kilobytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapCache() {
        this(defaultCacheSize());
    }

    /**
     * Capacity is in kilobytes and must match the units returned by sizeOf().
     */
    public BitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    // Returns a cache size equal to approximately a 1/8th of the available memory
    public static int defaultCacheSize() {
        // For example, a 64 MB heap gives 65536 KB, and dividing by 8 gives 8192 KB.
        return (int)(Runtime.getRuntime().maxMemory() / 1024)/8;
    }

    // Looks up a bitmap in the cache
    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    // Adds a bitmap to the cache
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    // Size of an entry in kilobytes
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer division means a bitmap under 1 KB counts as 0. For example, 100x100 ARGB_8888:
        // 400 × 100 / 1024 = 39.
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
