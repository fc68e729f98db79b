package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes Handlers bound to the main looper, whatever thread asks for them.
 */
public class SafeHandler
{
    private static final SafeHandler INSTANCE = new SafeHandler();

    public static SafeHandler getInstance()
    {
        return INSTANCE;
    }

    public Handler createHandler()
    {
        return new Handler(Looper.getMainLooper());
    }
}
