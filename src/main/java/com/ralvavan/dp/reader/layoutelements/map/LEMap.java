/*
 * Holds a single LEMapCameraPosition and shows it as one centred line in a grey, full-size
 * TextView. The first load seeds the position from the description. goToLocation replaces it with
 * a new object, and both paths end in showPosition, which formats the current position into the
 * text. The lifecycle hooks other than loading do nothing, so the text stays as last set.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.util.Locale;

/**
 * Map element. No map service is at hand here: it keeps its camera position (from the description,
 * then from goToLocation) and shows it as text on a plain background.
 */
public class LEMap extends LayoutElement<LEMapDescription>
{
    private final TextView positionView;
    private LEMapCameraPosition cameraPosition;

    public LEMap(Context context)
    {
        super(context);
        positionView = new TextView(context);
        positionView.setGravity(Gravity.CENTER);
        positionView.setTextColor(Color.BLACK);
        positionView.setBackgroundColor(Color.LTGRAY);
        addView(positionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void loadElementContent()
    {
        // Only a load with no position yet reads the description. A position set earlier by
        // goToLocation or by a previous load survives reloads, because unloadElementContent leaves
        // it alone.
        if (cameraPosition == null)
            cameraPosition = new LEMapCameraPosition(layoutElementDescription.getLatitude(), layoutElementDescription.getLongitude(),
                layoutElementDescription.getZoom(), layoutElementDescription.getMapType());
        showPosition();
        setLoadContentState(Status.LoadState.Loaded);
    }

    /** Moves the map to the position. */
    public void goToLocation(double latitude, double longitude, float zoom, int mapType)
    {
        // mapType is kept in the position, but showPosition prints only the centre and the zoom.
        cameraPosition = new LEMapCameraPosition(latitude, longitude, zoom, mapType);
        showPosition();
    }

    private void showPosition()
    {
        // Locale.US fixes the decimal point whatever the device locale is. For example, 48.8566,
        // 2.3522 at zoom 12 prints "48.85660, 2.35220 (zoom 12.0)". This call needs cameraPosition
        // to be set, and both callers set it first.
        positionView.setText(String.format(Locale.US, "%.5f, %.5f (zoom %.1f)", cameraPosition.getLatitude(),
            cameraPosition.getLongitude(), cameraPosition.getZoom()));
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void onShowContent()
    {
    }

    @Override
    public void playContent()
    {
    }

    @Override
    public void pauseElementContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
    }

    @Override
    public void unloadElementContent()
    {
    }
}
