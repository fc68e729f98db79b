/*
 * Immutable value object for a map view: centre latitude and longitude, zoom and map type. LEMap
 * replaces the whole object on each move instead of changing its fields. It is Serializable with a
 * fixed serialVersionUID so that stored instances keep matching this class while its fields stay
 * the same.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import java.io.Serializable;

/**
 * Where a map looks: centre, zoom and map type.
 */
public class LEMapCameraPosition implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final float zoom;
    private final int mapType;

    public LEMapCameraPosition(double latitude, double longitude, float zoom, int mapType)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.mapType = mapType;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getZoom()
    {
        return zoom;
    }

    public int getMapType()
    {
        return mapType;
    }
}
