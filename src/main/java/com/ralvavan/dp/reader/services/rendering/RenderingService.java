/*
 * Singleton that decodes a spread's preview images on one background thread and stores them in the
 * shared ReaderBitmapCache, keyed by file path. requestSpread does nothing until init has created
 * the executor. release shuts the executor down and drops the instance, so the next getInstance
 * builds a fresh one that needs init again.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralvavan.dp.reader.cache.ReaderBitmapCache;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the preview images of the spread being read, on a worker thread, into the reader's
 * bitmap cache (large displays only, see ReaderView).
 */
public class RenderingService {

    private static RenderingService sInstance;

    private ExecutorService executor;
    private Context context;

    public static synchronized RenderingService getInstance() {
        if (sInstance == null) {
            sInstance = new RenderingService();
        }
        return sInstance;
    }

    public static synchronized void release() {
        if (sInstance != null && sInstance.executor != null) {
            sInstance.executor.shutdownNow();
        }
        sInstance = null;
    }

    public void init(Context context, AVEDocument document) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        if (executor == null) {
            // A single thread decodes the queued paths one at a time, in request order; repeated
            // init calls reuse it.
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Each sub-page's preview (';' separates them), or its thumbnail when there is no preview.
     * Does nothing before init.
     */
    public void requestSpread(Page spread) {
        if (executor == null) {
            return;
        }
        String paths = TextUtils.isEmpty(spread.getPreviewFilePath()) ? spread.getThumbnailFilePath() : spread.getPreviewFilePath();
        for (final String path : paths.split(";")) {
            // A string such as "a.jpg;;b.jpg" splits into "a.jpg", "" and "b.jpg"; the empty piece
            // is skipped.
            if (path.isEmpty()) {
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ReaderBitmapCache cache = ReaderBitmapCache.getInstance(context);
                    // The cache check runs on the worker, so a path decoded by an earlier request
                    // is not decoded twice.
                    if (cache.get(path) == null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // decodeFile returns null for a missing or undecodable file, and then
                        // nothing is cached.
                        if (bitmap != null) {
                            cache.put(path, bitmap);
                        }
                    }
                }
            });
        }
    }
}
