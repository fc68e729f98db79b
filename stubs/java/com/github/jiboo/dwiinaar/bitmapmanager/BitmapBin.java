// Stand-in for the bitmap pool BitmapBin of the bitmap-manager library (com.github.jiboo.dwiinaar.bitmapmanager),
// which can't be had: exactly the members the reader calls. It hands out a new
// bitmap of the asked size and config (nothing is given back to it, so it keeps none).
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

public class BitmapBin {

    private static final BitmapBin sPool = new BitmapBin();

    /** The pool. */
    public static BitmapBin getInstance() {
        return sPool;
    }

    /** A transparent bitmap of w x h in that config. */
    public Bitmap claim(int w, int h, Bitmap.Config config) {
        return Bitmap.createBitmap(w, h, config);
    }
}
