package com.ralvavan.utils;

import android.os.Bundle;
import android.text.TextUtils;

/** String helpers. */
public class StringUtils
{
    /** The first argument that is neither null nor empty, else null. */
    public static String firstNonNullOrEmpty(String... values)
    {
        for (String v : values)
        {
            if (!TextUtils.isEmpty(v))
            {
                return v;
            }
        }
        return null;
    }

    /** Copies the first min(n, src.length) bytes of src into dst; the rest of dst is left as is. */
    public static void strcpy(byte[] dst, byte[] src, int n)
    {
        System.arraycopy(src, 0, dst, 0, Math.min(n, src.length));
    }

    public static String capitalizeFirstLetter(String s)
    {
        if (TextUtils.isEmpty(s))
        {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** "{key=value, ...}" for logs; "null" for a null bundle. */
    public static String bundleToString(Bundle bundle)
    {
        if (bundle == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet())
        {
            if (sb.length() > 1)
            {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
