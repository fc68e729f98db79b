package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.cache.ReaderBitmapCache;

/**
 * The reader's in-memory caches, dropped together when a reader goes.
 */
public final class ReaderCache {

    private ReaderCache() {
    }

    public static void clear() {
        ReaderBitmapCache.release();
    }
}
