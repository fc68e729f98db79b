package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.util.UUID;

/** Screen metrics and device identity. */
public class DeviceUtils
{
    public enum DeviceType
    {
        PHONE, TABLET
    }

    private static final String PREFS = "DeviceUtilsPrefs";
    private static final String KEY_UDID = "openudid";

    /** TABLET when the smallest screen width is at least 600 dp. */
    public static DeviceType getDeviceType(Context context)
    {
        return getSmallestScreenWithDP(context) >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /** Screen size in pixels. */
    public static Point getDisplaySize(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isInPortrait(Context context)
    {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getSmallestScreenWithDP(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /** Screen density in dpi. */
    public static int getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** A random id made on first use and kept in the app's preferences. */
    public static synchronized String getOpenUDID(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        if (udid == null)
        {
            udid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }
}
