/*
 * Holds a map's centre, zoom and type as read from a map tag, where each is optional: latitude and
 * longitude default to 0, zoom to 10 and mapType to 1.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A map centred on a location (mapType as the map library numbers it).
 */
public class LEMapDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    /**
     * Parsed with Float.parseFloat, so a non-numeric value fails the parse instead of reaching
     * here.
     */
    private float zoom;
    private int mapType;

    public LEMapDescription(double latitude, double longitude, float zoom, int mapType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.mapType = mapType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public int getMapType() {
        return mapType;
    }
}
