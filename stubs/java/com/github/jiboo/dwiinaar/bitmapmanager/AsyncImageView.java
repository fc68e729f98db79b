// Stand-in for the image view of the bitmap-manager library (com.github.jiboo.dwiinaar.bitmapmanager),
// which can't be had: exactly the members the reader calls. It decodes the image file on a worker
// thread and shows it, or the default image while there is none.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {

    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /** The file being shown or loaded; null when paused. */
    protected Object dKey;

    private final int defaultDrawableRes;

    public AsyncImageView(Context context, int defaultDrawableRes) {
        super(context);
        this.defaultDrawableRes = defaultDrawableRes;
        setImageResource(defaultDrawableRes);
    }

    /** Shows the default image until the file is decoded; a later call or pause wins. */
    public void setImageFile(final File file) {
        dKey = file;
        setImageResource(defaultDrawableRes);
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                sMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && file.equals(dKey)) {
                            setImageDrawable(transformDrawable(bitmap));
                        }
                    }
                });
            }
        });
    }

    /** Drops the pending load and shows the default image. */
    public void pause() {
        dKey = null;
        setImageResource(defaultDrawableRes);
    }

    /** The drawable shown for a decoded bitmap. */
    protected Drawable transformDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }
}
