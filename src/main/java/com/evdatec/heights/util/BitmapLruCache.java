/*
 * Backs Volley's image cache with an LRU map keyed by URL, which evicts the least recently used
 * bitmaps once their total KiB passes the limit.
 */
package com.evdatec.heights.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's in-memory image cache, sized in KiB.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSizeKiB) {
        super(maxSizeKiB);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer division makes a bitmap under 1 KiB count as 0, so tiny images never count
        // toward the limit.
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
