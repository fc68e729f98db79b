package com.ralvavan.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

/** View helpers. */
public class ViewUtils
{
    /** Sets (or with null, removes) the background of view. */
    public static void setBackgroundDrawable(View view, Drawable drawable)
    {
        view.setBackground(drawable);
    }
}
