// Stand-in for the bitmap pool of the bitmap-manager library (com.github.jiboo.dwiinaar.bitmapmanager,
// obfuscated class "a"), which can't be had: exactly the members the reader calls. It hands out a new
// bitmap of the asked size and config (nothing is given back to it, so it keeps none).
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

public class a_2 {

    private static final a_2 sPool = new a_2();

    /** The pool. */
    public static a_2 a() {
        return sPool;
    }

    /** A transparent bitmap of w x h in that config. */
    public Bitmap a(int w, int h, Bitmap.Config config) {
        return Bitmap.createBitmap(w, h, config);
    }
}
