package com.priletra.android.tools;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory-bounded cache of live pix frames, keyed by the frame time in ms. The least recently used
 * frames are dropped once the bitmaps together exceed the given byte size.
 */
public class BitmapCash {
    private final LruCache<Long, Bitmap> cache;

    public BitmapCash(int maxBytes) {
        cache = new LruCache<Long, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The frame for the given time, or null when it is not cached. */
    public Bitmap get(long rewindTimeMs) {
        return cache.get(rewindTimeMs);
    }

    public void put(long rewindTimeMs, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(rewindTimeMs, bitmap);
        }
    }
}
