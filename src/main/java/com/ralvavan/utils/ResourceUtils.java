package com.ralvavan.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/** Opens resources packed with the code. */
public class ResourceUtils
{
    /**
     * The class path resource at path, looked up through anchor's class loader, else the asset of
     * that name; null when neither exists.
     */
    public static InputStream getInputStream(Context context, Class<?> anchor, String path)
    {
        InputStream in = anchor.getClassLoader().getResourceAsStream(path);
        if (in == null && context != null)
        {
            try
            {
                in = context.getAssets().open(path);
            }
            catch (IOException e)
            {
                in = null;
            }
        }
        return in;
    }
}
