package com.dradedor.dinoappsdk.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by url, in at most a quarter of the heap; the least recently used go first.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache;

    public MemoryCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Null when the url was never put, was evicted, or is null.
     */
    public Bitmap get(String url) {
        if (url == null) {
            return null;
        }
        return cache.get(url);
    }

    /**
     * A null url or bitmap is not kept.
     */
    public void put(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
