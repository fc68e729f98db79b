package com.ralvavan.dp.reader.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The documents read on this device: each document folder with the time it was last left.
 */
public class DocumentCache {

    private static DocumentCache sInstance;

    private final SharedPreferences preferences;

    private DocumentCache(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("reader_documents", Context.MODE_PRIVATE);
    }

    public static synchronized DocumentCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DocumentCache(context);
        }
        return sInstance;
    }

    public static synchronized void clear() {
        sInstance = null;
    }

    public void store(String documentPath) {
        preferences.edit().putLong(documentPath, System.currentTimeMillis()).apply();
    }
}
