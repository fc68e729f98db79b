package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.Random;

/** Color helpers. */
public class ColorUtils
{
    private static final Random RANDOM = new Random();

    /** An opaque color picked at random. */
    public static int getRandomColor()
    {
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    /** A copy of the drawable drawableRes tinted with color (its own state, so others keep theirs). */
    @SuppressWarnings("deprecation")
    public static Drawable forceColorFilter(Context context, int color, int drawableRes)
    {
        Drawable drawable = context.getResources().getDrawable(drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
