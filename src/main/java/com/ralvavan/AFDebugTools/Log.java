/*
 * Forwards a warning's tag and message unchanged to android.util.Log.w.
 */
package com.ralvavan.AFDebugTools;

/**
 * android.util.Log warnings.
 */
public final class Log
{
    private Log()
    {
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }
}
