/*
 * Runs each image request on a pool of three daemon threads. The bytes come from a file in
 * CACHE_SDCARD_DIR_PATH named after the URL's hash, or else from HTTP, in which case the body is
 * saved to that file. The bytes are then decoded, passed through the optional processor and put
 * into the shared image cache under the identifier. The callback hears of success or failure
 * through a handler on the main looper, which all loaders share.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the main thread: from the disk cache in CACHE_SDCARD_DIR_PATH, else over HTTP
 * (the file is then kept there). The processed image goes into the memory cache under its
 * identifier and to the callback, on the main thread.
 */
public class ImageLoader {

    /** Folder of the disk cache; set at start to the external cache directory. */
    public static String CACHE_SDCARD_DIR_PATH;

    public interface ImageLoaderCallback {
        public void onImageLoadingEnded(String identifier, Bitmap bitmap);

        public void onImageLoadingFailed(String identifier, Throwable error);
    }

    /**
     * Three threads limit the number of loads running at once; daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    private static Handler sHandler;

    private Context _context;

    public ImageLoader(Context context) {
        _context = context.getApplicationContext();
        // The class lock ensures that concurrent constructors create only one handler, and it
        // posts to the main thread whichever thread builds the loader.
        synchronized (ImageLoader.class) {
            if (sHandler == null)
                sHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void loadImage(final String url, final String identifier, final ImageProcessor processor,
            final ImageLoaderCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    byte[] data = readBytes(url);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null)
                        throw new IllegalStateException("not an image: " + url);
                    if (processor != null)
                        bitmap = processor.processImage(bitmap);
                    GDUtils.getImageCache(_context).put(identifier, bitmap);
                } catch (Throwable t) {
                    error = t;
                }
                // Copied into final locals so that the runnable on the main thread can read them.
                final Bitmap result = bitmap;
                final Throwable failure = error;
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null)
                            callback.onImageLoadingEnded(identifier, result);
                        else
                            callback.onImageLoadingFailed(identifier, failure);
                    }
                });
            }
        });
    }

    private static byte[] readBytes(String url) throws Exception {
        File cached = CACHE_SDCARD_DIR_PATH == null ? null
                : new File(CACHE_SDCARD_DIR_PATH, "img" + Integer.toHexString(url.hashCode()));
        if (cached != null && cached.isFile())
            return read(new FileInputStream(cached));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        byte[] data;
        try {
            data = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // The body is saved only when the folder exists or can be made; otherwise the image is
        // still returned but not kept on disk.
        if (cached != null && (cached.getParentFile().isDirectory() || cached.getParentFile().mkdirs())) {
            FileUtils.writeByteArrayToFile(cached, data);
        }
        return data;
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            return IOUtils.toByteArray(in);
        } finally {
            // Closing here releases both file and connection streams, even when reading throws.
            in.close();
        }
    }
}
