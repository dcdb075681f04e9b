package com.priletra.android.tools;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.priletra.android.tools.base.Pix;

/**
 * Memory-bounded cache of VOD pix thumbnails. A thumbnail is keyed by its URL (which holds the
 * quality, the second and the size/format), or by its time while the URL is not built yet.
 */
public class BitmapCashTV {
    private final LruCache<String, Bitmap> cache;

    public BitmapCashTV(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The thumbnail of the given slot, or null when it is not cached. */
    public Bitmap get(Pix pix) {
        return cache.get(key(pix));
    }

    public void put(Pix pix, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key(pix), bitmap);
        }
    }

    private static String key(Pix pix) {
        return pix.getUrl() != null ? pix.getUrl().toString() : "time:" + pix.getTime();
    }
}
