package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.overlay.ProgressBarFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A page item of a {@link Pager}: it holds the {@link LayoutContainer} of its page, fills it when the pager loads it
 * (the content loads just after, under the overlay of the {@link ProgressBarFactory} if one is set), starts and stops
 * it, and keeps the page's markers by group.
 */
public class LayoutPagerPage extends FrameLayout implements StatefulComponent, LayoutContainer.LayoutContainerListener {

    private static ProgressBarFactory overlayFactory;

    protected LayoutContainer layoutContainer;
    protected Page pageDescription;
    /** The page's markers by group id. */
    protected Hashtable<String, ArrayList<LEMarker>> markerTable;
    protected Handler handler = SafeHandler.getInstance().createHandler();

    private View overlay;
    private Runnable pendingStart;

    /** The creator calls {@link #createLayoutContainer()} next. */
    public LayoutPagerPage(Context context) {
        super(context);
    }

    public static void setOverlayFactory(ProgressBarFactory factory) {
        overlayFactory = factory;
    }

    public void createLayoutContainer() {
        layoutContainer = new LayoutContainer(getContext());
        layoutContainer.setLayoutContainerListener(this);
        addView(layoutContainer);
    }

    public LayoutContainer getLayoutContainer() {
        return layoutContainer;
    }

    public void setPage(Page page) {
        this.pageDescription = page;
        markerTable = null;
    }

    /** Puts the page in the container and loads its content right after. */
    public void load() {
        if (pageDescription == null || layoutContainer.getPageModel() == pageDescription)
            return;
        layoutContainer.setPage(pageDescription);
        if (overlayFactory != null && overlay == null) {
            overlay = overlayFactory.createProgressBar(getContext());
            addView(overlay);
        }
        final Page page = pageDescription;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (layoutContainer.getPageModel() == page)
                    layoutContainer.load();
            }
        });
    }

    private void removeOverlay() {
        if (overlay != null) {
            removeView(overlay);
            overlay = null;
        }
    }

    /** Multiplies the page's zoom by fScale. */
    public void setFactorScale(double fScale) {
        layoutContainer.setFactorScale(fScale);
    }

    @Override
    public Pager getPager() {
        return null;
    }

    @Override
    public void onScrollPermit(SwipeDirection direction) {
        layoutContainer.onScrollPermit(direction);
    }

    @Override
    public void onLayoutStart(SwipeDirection fromDirection) {
        if (layoutContainer.isLoaded()) {
            layoutContainer.start();
        } else {
            pendingStart = new Runnable() {
                @Override
                public void run() {
                    layoutContainer.start();
                }
            };
            handler.post(pendingStart);
        }
    }

    @Override
    public void onLayoutEnd() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        layoutContainer.stop();
    }

    @Override
    public void onPageDeselected() {
        layoutContainer.resetContent(true);
        removeOverlay();
    }

    @Override
    public ComponentState getComponentStateType() {
        return layoutContainer.getComponentStateType();
    }

    @Override
    public void onPagerScrolled(Pager pager, int newIndex, int l, int t, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }

    @Override
    public void release() {
        onPageDeselected();
    }

    @Override
    public void onLayoutElementsCreated(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElements) {
    }

    @Override
    public void onLayoutElementsLoaded(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElements) {
        removeOverlay();
    }

    // ---- markers

    /** Groups the page's markers by their group ids. */
    public void createMarkers() {
        markerTable = new Hashtable<String, ArrayList<LEMarker>>();
        for (LayoutElement<?> element : layoutContainer.getLayoutElements()) {
            if (!(element instanceof LEMarker))
                continue;
            for (String group : element.getLayoutElementDescription().getGroupsIDs()) {
                if (!markerTable.containsKey(group))
                    markerTable.put(group, new ArrayList<LEMarker>());
                markerTable.get(group).add((LEMarker) element);
            }
        }
    }

    public void refreshMarkers() {
        updateMarkerPositions();
    }

    /** Hook: places the markers along the page's scroll range; a page that doesn't scroll has none. */
    public void updateMarkerPositions() {
    }

    /** The first active marker of group key, null if none. */
    protected LEMarker getMarkerAt(String key) {
        if (markerTable != null && markerTable.containsKey(key))
            for (LEMarker marker : markerTable.get(key))
                if (marker.isActive())
                    return marker;
        return null;
    }
}
