package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the image on a larger bitmap with a soft shadow below and to the right of it.
 */
public class ShadowImageProcessor implements ImageProcessor {

    private int _shadowSize = 0;
    private int _shadowColor = Color.BLACK;

    public void setShadowSize(int shadowSizePx) {
        _shadowSize = shadowSizePx;
    }

    public void setShadowColor(int argb) {
        _shadowColor = argb;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        if (bitmap == null || _shadowSize <= 0)
            return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w + _shadowSize, h + _shadowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(_shadowColor);
        shadow.setMaskFilter(new BlurMaskFilter(_shadowSize / 2f + 1, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRect(_shadowSize, _shadowSize, w + _shadowSize / 2f, h + _shadowSize / 2f, shadow);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * Part of the cache identifier of the images it made: two processors with the same settings
     * make the same images.
     */
    @Override
    public String toString() {
        return "shadow" + _shadowSize + "_" + Integer.toHexString(_shadowColor);
    }
}
