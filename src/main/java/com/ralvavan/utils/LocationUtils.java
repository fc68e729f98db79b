/*
 * Checks whether the network and GPS location providers are on, gives the intent for the settings
 * screen, and fetches one network location for a listener. The fetch goes through the same
 * isEnabled helper first, so a disabled provider and a missing permission both end in
 * onGetCurrentLocationFailed, while a delivered fix ends in onGetCurrentLocation.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/** Device location through the location providers. */
public class LocationUtils
{
    public interface GetCurrentLocationListener
    {
        /**
         * May be called synchronously, on the caller's thread, before
         * getCurrentLocationWithNetwork returns.
         */
        void onGetCurrentLocationFailed();

        void onGetCurrentLocation(Location location);
    }

    public static boolean isNetworkLocationAccessible(Context context)
    {
        return isEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGpsLocationAccessible(Context context)
    {
        return isEnabled(context, LocationManager.GPS_PROVIDER);
    }

    private static boolean isEnabled(Context context, String provider)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            // A missing location service, or any runtime exception from the check, reads as
            // disabled.
            return lm != null && lm.isProviderEnabled(provider);
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /** The system screen of location settings. */
    public static Intent getAndroidLocationSettingsIntent()
    {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Asks the network provider for one location update, answered on the main thread; fails at
     * once when the provider is off or the app may not use it.
     */
    @SuppressWarnings("MissingPermission")
    public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // lm is used only past this check, which already returns false when the manager is null.
        if (!isNetworkLocationAccessible(context))
        {
            listener.onGetCurrentLocationFailed();
            return;
        }
        try
        {
            // Only onLocationChanged is passed on; status and provider changes are ignored, so the
            // listener hears nothing more if the provider is turned off while waiting.
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    listener.onGetCurrentLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                }

                @Override
                public void onProviderEnabled(String provider)
                {
                }

                @Override
                public void onProviderDisabled(String provider)
                {
                }
            }, Looper.getMainLooper());
        }
        catch (SecurityException e)
        {
            // A SecurityException from the request is reported as the same failure.
            listener.onGetCurrentLocationFailed();
        }
    }
}
