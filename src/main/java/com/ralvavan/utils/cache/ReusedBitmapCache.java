package com.ralvavan.utils.cache;

/**
 * Pool of bitmaps kept for reuse by the decoder. Only releaseInstance is called in this build and no
 * code fills the pool, so releasing has nothing to free.
 */
public class ReusedBitmapCache
{
    public static void releaseInstance()
    {
    }
}
