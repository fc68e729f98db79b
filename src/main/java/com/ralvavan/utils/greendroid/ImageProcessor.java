package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Turns a loaded image into the one shown (and cached).
 */
public interface ImageProcessor {

    public Bitmap processImage(Bitmap bitmap);
}
