package com.ralvavan.AFDebugTools;

import com.ralvavan.utils.Debug;

/**
 * android.util.Log behind the utils.Debug.LOGENABLED switch; warnings and errors always pass.
 */
public final class Log
{
    private Log()
    {
    }

    public static void d(String tag, String msg)
    {
        if (Debug.LOGENABLED)
        {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }
}
