package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ralvavan.utils.os.Task;

/**
 * Loads a bitmap, from a file path or a drawable resource, off the main thread and hands it to its
 * listener on the main thread.
 */
public class BitmapWrapper
{
    /** Shows each loaded bitmap in an ImageView. */
    public static class SimpleImageViewProviderListener
    {
        private final ImageView _imageView;

        public SimpleImageViewProviderListener(ImageView imageView)
        {
            _imageView = imageView;
        }

        public void onBitmapLoaded(Bitmap bitmap)
        {
            _imageView.setImageBitmap(bitmap);
        }
    }

    private final Context _context;
    private final SimpleImageViewProviderListener _listener;
    private int _drawableRes;
    private String _path;

    public BitmapWrapper(Context context, SimpleImageViewProviderListener listener)
    {
        this(context, 0, listener);
    }

    public BitmapWrapper(Context context, int drawableRes, SimpleImageViewProviderListener listener)
    {
        _context = context;
        _drawableRes = drawableRes;
        _listener = listener;
    }

    /** Makes the next load read the file at path. */
    public void reuse(String path)
    {
        _path = path;
        _drawableRes = 0;
    }

    /** Loads the file (or the resource) in the background; a result for an older path is dropped. */
    public void load()
    {
        final String path = _path;
        final int res = _drawableRes;
        new Task<Void, Bitmap>(null)
        {
            @Override
            public Bitmap doInBackground()
            {
                return path != null ? BitmapFactory.decodeFile(path) : res != 0 ? BitmapFactory.decodeResource(_context.getResources(), res) : null;
            }

            @Override
            public void postExecute(Bitmap bitmap)
            {
                if (path == _path && res == _drawableRes)
                {
                    _listener.onBitmapLoaded(bitmap);
                }
            }
        }.execute();
    }
}
