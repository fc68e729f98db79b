/*
 * Builds cache file paths as cacheRoot, then "/", then the name. cacheRoot is set by
 * KioskApplication at startup or, if still null, from the external cache directory on the first
 * call.
 */
package com.ralvavan.dp.template.kiosk;

public class KioskStorage {

    public static String cacheRoot = null;

    public static String resolveCacheFile(KioskApplication pApplication, String fileName) {
        if (cacheRoot == null) {
            cacheRoot = pApplication.getExternalCacheDir().getAbsolutePath();
        }

        return cacheRoot + "/" + fileName;
    }

}
