/*
 * Action code -22 describing where to move a map camera: latitude, longitude, zoom and map type,
 * each 0 when its attribute is missing. The setters let code change any of them after parsing.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Moves the target map camera. (type -22)
 */
public class AveActionMapGoToLocation extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private float zoom;
    private int mapType;

    public AveActionMapGoToLocation() {
        super(-22);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        latitude = getDouble(a, "latitude", 0);
        longitude = getDouble(a, "longitude", 0);
        // Read as a double and narrowed to float: "12.5" becomes 12.5f, and digits beyond float
        // precision are lost.
        zoom = (float) getDouble(a, "zoom", 0);
        // Parsed with Integer.parseInt, so a value like "1.0" throws NumberFormatException rather
        // than giving 1.
        mapType = getInt(a, "mapType", 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }
}
