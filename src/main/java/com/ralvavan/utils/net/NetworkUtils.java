/*
 * Lists the network types that are connected at this moment. It asks the connectivity service for
 * every network and maps the type of each connected one to a ConnectionType.
 */
package com.ralvavan.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.EnumSet;

/** Network state. */
public class NetworkUtils
{
    /** The connected network types, in a new set the caller may change; empty when offline. */
    @SuppressWarnings("deprecation")
    public static EnumSet<ConnectionType> getAvailableConnection(Context context)
    {
        EnumSet<ConnectionType> set = EnumSet.noneOf(ConnectionType.class);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or a null array gives the empty set rather than an error.
        NetworkInfo[] infos = cm == null ? null : cm.getAllNetworkInfo();
        if (infos != null)
        {
            for (NetworkInfo info : infos)
            {
                if (info != null && info.isConnected())
                {
                    // A set holds each type once, so two connected mobile networks give a single
                    // MOBILE.
                    set.add(typeOf(info.getType()));
                }
            }
        }
        return set;
    }

    private static ConnectionType typeOf(int type)
    {
        switch (type)
        {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.WIMAX;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return ConnectionType.BLUETOOTH;
            // Any platform type not listed above, such as a VPN, maps to OTHER.
            default:
                return ConnectionType.OTHER;
        }
    }
}
