package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.ralvavan.utils.BitmapUtils;

/**
 * The decoded images of the image elements, kept by file path up to an eighth of the heap.
 */
public class ImageTileManager
{
    private static ImageTileManager instance;

    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 8))
    {
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return value.getByteCount();
        }
    };

    public static synchronized ImageTileManager getInstance()
    {
        if (instance == null)
            instance = new ImageTileManager();
        return instance;
    }

    /** The image of the file (or asset) at path, decoded once; null if it can't be read. */
    public Bitmap getBitmap(Context context, String path)
    {
        Bitmap bitmap = bitmaps.get(path);
        if (bitmap == null || bitmap.isRecycled())
        {
            bitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(context, path);
            if (bitmap != null)
                bitmaps.put(path, bitmap);
        }
        return bitmap;
    }

    public void clear()
    {
        bitmaps.evictAll();
    }
}
