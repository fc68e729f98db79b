package com.ralvavan.utils.notifications;

import android.content.Context;
import android.graphics.Color;

/**
 * Text color of notifications, for the custom notification layouts of old systems.
 */
public class NotificationUtils
{
    private static Integer _titleColor;

    /** Reads the system notification title color, once. */
    public static void extractInformations(Context context)
    {
        if (_titleColor == null)
        {
            int[] attrs = { android.R.attr.textColor };
            android.content.res.TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_StatusBar_EventContent_Title, attrs);
            _titleColor = a.getColor(0, Color.BLACK);
            a.recycle();
        }
    }

    public static int getNotificationTitleColor(Context context)
    {
        extractInformations(context);
        return _titleColor;
    }
}
