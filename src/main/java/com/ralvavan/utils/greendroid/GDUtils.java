package com.ralvavan.utils.greendroid;

import android.content.Context;

/**
 * Access to the GDApplication's shared objects.
 */
public class GDUtils {

    private static ImageCache sImageCache;

    /**
     * The application's image cache; a process-wide one when the application is no GDApplication.
     */
    public static synchronized ImageCache getImageCache(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GDApplication)
            return ((GDApplication) app).getImageCache();
        if (sImageCache == null)
            sImageCache = new ImageCache();
        return sImageCache;
    }
}
