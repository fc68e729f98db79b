/*
 * Creates the application's image cache on the first request and keeps that same instance from
 * then on.
 */
package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Application holding the process-wide image cache.
 */
public class GDApplication extends Application {

    private ImageCache _imageCache;

    public synchronized ImageCache getImageCache() {
        if (_imageCache == null)
            _imageCache = new ImageCache();
        return _imageCache;
    }
}
