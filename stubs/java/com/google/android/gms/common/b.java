package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' {@code GooglePlayServicesUtil} (not served), under the obfuscated name the app
 * calls: {@code a(Context)} = isGooglePlayServicesAvailable, which answers 0 (SUCCESS) as the GCM stand-in is there.
 */
public class b
{
    public static int a(Context context) {
        return 0;
    }
}
