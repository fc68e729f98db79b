/*
 * Keeps bitmaps in one process-wide LRU memory cache sized in bytes and, once initDiskCache has
 * been called, also as PNG files named by the MD5 of the key. get looks in memory first, then
 * decodes the disk file and puts the result back in memory. put stores in memory, writes the file
 * only when it does not exist yet, and then trims the folder. releaseInstance empties memory and
 * drops the instance, so the next getInstance starts with no disk folder.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Process-wide bitmap cache: in memory (an eighth of the heap), and on disk once initDiskCache has
 * named a folder (PNG files, oldest removed beyond the size limit).
 */
public class BitmapCache
{
    private static BitmapCache _instance;

    private final LruCache<String, Bitmap> _memory;
    private File _diskDir;
    private long _diskMaxBytes;

    private BitmapCache()
    {
        // The limit is an eighth of the maximum heap, capped to fit an int, and sizeOf counts
        // bytes so that both use the same unit; a 256 MB heap gives 32 MB.
        _memory = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8))
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return value.getByteCount();
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new BitmapCache();
        }
        return _instance;
    }

    public static synchronized void releaseInstance()
    {
        if (_instance != null)
        {
            _instance._memory.evictAll();
            _instance = null;
        }
    }

    /** Also keeps bitmaps in dir/name, up to maxBytes. */
    public synchronized void initDiskCache(String dir, String name, long maxBytes)
    {
        _diskDir = new File(dir, name);
        _diskDir.mkdirs();
        _diskMaxBytes = maxBytes;
    }

    /** The bitmap under key, from memory or disk; null if none. */
    public Bitmap get(String key)
    {
        Bitmap bitmap = _memory.get(key);
        File file = diskFile(key);
        // The file is read only when memory has no entry, and only after initDiskCache, since
        // diskFile is null before that.
        if (bitmap == null && file != null && file.isFile())
        {
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null)
            {
                _memory.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** Keeps bitmap under key; extra is not used. A null bitmap is not kept. */
    public void put(String key, Bitmap bitmap, Object extra)
    {
        if (key == null || bitmap == null)
        {
            return;
        }
        _memory.put(key, bitmap);
        File file = diskFile(key);
        if (file != null && !file.exists())
        {
            boolean written = false;
            try (FileOutputStream out = new FileOutputStream(file))
            {
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            catch (IOException e)
            {
                written = false;
                e.printStackTrace();
            }
            // A failed or partial write is deleted so that get does not find a broken file, and a
            // later put sees no file and tries the write again.
            if (!written)
            {
                file.delete();
            }
            trimDisk();
        }
    }

    private synchronized File diskFile(String key)
    {
        // Hashing the key turns any string into a fixed-length file name that is safe to use.
        return _diskDir == null ? null : new File(_diskDir, MD5.getHashString(key));
    }

    private synchronized void trimDisk()
    {
        File[] files = _diskDir.listFiles();
        if (files == null)
        {
            return;
        }
        long total = 0;
        for (File f : files)
        {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Files are removed in order of oldest modification until the total fits. For example,
        // with files of 40, 30 and 50 KB, a 100 KB limit and the 40 KB file oldest, the total of
        // 120 drops to 80 and the loop stops.
        for (int i = 0; i < files.length && total > _diskMaxBytes; i++)
        {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
