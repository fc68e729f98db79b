package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

/**
 * An invisible element marking a place of a scrolled sub-layout. The sub-layout gives it its
 * range on the scroll axis (start, end) and its order along it.
 */
public class LEMarker extends LayoutElement<LayoutElementDescription> implements Comparable<LEMarker>
{
    private int orderPosition;
    private int startPosition;
    private int endPosition;

    public LEMarker(Context context)
    {
        super(context);
    }

    public void setOrderPosition(int orderPosition)
    {
        this.orderPosition = orderPosition;
    }

    public int getStartPosition()
    {
        return startPosition;
    }

    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    public int getEndPosition()
    {
        return endPosition;
    }

    public void setEndPosition(int endPosition)
    {
        this.endPosition = endPosition;
    }

    /** A marker counts while it is shown (its visibility and groups allow it). */
    public boolean isActive()
    {
        return getDPVisibility();
    }

    @Override
    public int compareTo(LEMarker other)
    {
        return Integer.compare(orderPosition, other.orderPosition);
    }

    @Override
    public void loadElementContent()
    {
        setLoadContentState(Status.LoadState.Loaded);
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
