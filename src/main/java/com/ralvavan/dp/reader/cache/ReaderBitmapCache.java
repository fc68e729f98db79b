package com.ralvavan.dp.reader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.ralvavan.dp.reader.model.ReaderSettings;

/**
 * The page images decoded for the reader, keyed by file path, within an eighth of the heap. A
 * change of the reader settings drops them, since they were made for the former settings.
 */
public class ReaderBitmapCache extends LruCache<String, Bitmap> {

    private static ReaderBitmapCache sInstance;

    private ReaderSettings settings;

    private ReaderBitmapCache() {
        super((int)(Runtime.getRuntime().maxMemory() / 8));
    }

    public static synchronized ReaderBitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReaderBitmapCache();
        }
        return sInstance;
    }

    public static synchronized void release() {
        if (sInstance != null) {
            sInstance.evictAll();
            sInstance = null;
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public void setSettings(ReaderSettings settings) {
        this.settings = settings;
    }

    public void updateSettings(ReaderSettings settings) {
        this.settings = settings;
        evictAll();
    }
}
