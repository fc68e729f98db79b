package com.ralvavan.dp.reader.layoutelements.slice;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Slices of a page: an element's image flies from a place of the screen into the element.
 */
public class LESlice
{
    /** Animates a bitmap from a screen rect into the element with id cacheKey, then runs action. */
    public interface SliceListener
    {
        void animateElementToPage(Rect fromRect, String cacheKey, Bitmap bitmap, Runnable action);
    }
}
