package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.events.SubLayoutListener;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the elements that hold a layout of their own (pages scrolled inside a page).
 */
public abstract class LESubLayout extends LayoutElement<LayoutElementDescription>
{
    /** Listener of a sub-layout, put on each one when it is created (ReaderGlobalListener). */
    public interface LayoutListener
    {
    }

    protected final List<LayoutListener> layoutListeners = new ArrayList<LayoutListener>();

    public LESubLayout(Context context)
    {
        super(context);
    }

    @Override
    public void addSubLayoutListener(SubLayoutListener listener)
    {
        listener.onSubLayoutCreated(this);
    }

    public void addListener(LayoutListener listener)
    {
        layoutListeners.add(listener);
    }

    /** The container of the page shown inside. */
    public abstract LayoutContainer getCurrentLayoutContainer();

    /** Shows the anchor's page inside. */
    public abstract void openAnchor(Anchor anchor);

    /** Scrolls to the anchor's marker inside. */
    public abstract void goToMarker(Anchor anchor);
}
