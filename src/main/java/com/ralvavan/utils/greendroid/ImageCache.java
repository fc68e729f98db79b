package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory cache of loaded images, keyed by AsyncImageView.getBitmapIdentifier; it holds at
 * most an eighth of the heap.
 */
public class ImageCache {

    private LruCache<String, Bitmap> _cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * @return the image, or null when it is not cached
     */
    public Bitmap get(String key) {
        return key == null ? null : _cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null)
            _cache.put(key, bitmap);
    }
}
