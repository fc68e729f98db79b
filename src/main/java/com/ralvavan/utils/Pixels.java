package com.ralvavan.utils;

import android.content.Context;

/** dp and pixel conversions. */
public final class Pixels
{
    private Pixels()
    {
    }

    /** dp times the screen density, rounded. */
    public static int convertDipsToPixels(Context context, float dips)
    {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /** px divided by the screen density, rounded. */
    public static int convertPixelsToDips(Context context, int pixels)
    {
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }
}
