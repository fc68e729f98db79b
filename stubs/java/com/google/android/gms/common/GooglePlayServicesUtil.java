package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' {@code GooglePlayServicesUtil} (not served): {@code isGooglePlayServicesAvailable}
 * answers 0 (SUCCESS) as the GCM stand-in is there.
 */
public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
