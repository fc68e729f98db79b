/*
 * A pager page that hosts a SubLayoutContainer and paints its own horizontal and vertical
 * ScrollBarDrawables over it. onSizeChanged gives the container its frame and posts its layout.
 * The container then calls back onContentBoundsChanged with its bounds, which sizes and positions
 * the scroll bars and, once the container is Loaded, creates and refreshes markers.
 * updateMarkerPositions turns marker bounds into start and end ranges along the scroll axis.
 * getMarkerAt picks the active marker whose range holds the current scroll offset. The flags
 * needsInitialLayout and layoutPending decide whether a size change triggers a new layout.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 
 * View to display into a {@link Pager}. The layoutElement is a
 * {@link LESubLayoutPageDescription} instance.
 */
public class SubLayoutPagerPage extends LayoutPagerPage implements LayoutContainer.LayoutContainerListener, StatefulComponent, AFIGenItem {

    /**
     * True until the first non-zero size has triggered a layout.
     */
    private boolean needsInitialLayout = true;
    /**
     * Set on every size change, so the next bounds update recomputes the scroll bar sizes.
     */
    private boolean sizeChanged = false;
    private boolean showScrollBar = true;
    private boolean alwaysShowScrollBar = false;

    /**
     * Set by onLayoutStart and cleared by onLayoutEnd or deselection; while set, a size change
     * lays the container out again.
     */
    private boolean layoutPending = false;
    private ScrollBarDrawable horizontalScrollBar;
    private ScrollBarDrawable verticalScrollBar;

    /**
     * Redraws the page for scroll bar changes only while bars are shown; scheduling requests are
     * ignored.
     */
    private Drawable.Callback scrollBarCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            if (SubLayoutPagerPage.this.showScrollBar)
                invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    public SubLayoutPagerPage(Context context) {
        super(context);

        horizontalScrollBar = new ScrollBarDrawable(getContext(), false);
        horizontalScrollBar.shownAtStart(false);
        horizontalScrollBar.setCallback(scrollBarCallback);

        verticalScrollBar = new ScrollBarDrawable(getContext(), true);
        verticalScrollBar.shownAtStart(false);
        verticalScrollBar.setCallback(scrollBarCallback);

        // Reused by getVisibleMarkers to avoid a new list per call.
        markerBuffer = new ArrayList<LEMarker>();

        createLayoutContainer();

        // Applies the field's default (false) to both bars; setPage later replaces it with the
        // reader setting.
        setAlwaysShowScrollBar(alwaysShowScrollBar);
    }

    @Override
    public void onScrollPermit(SwipeDirection direction) {
        layoutContainer.onScrollPermit(direction);
    }

    @Override
    public void onPageDeselected() {
        layoutPending = false;
        // Drops any pending layout and resets the container's content.
        layoutContainer.resetContent(true);
    }

    @Override
    public void createLayoutContainer() {
        layoutContainer = new SubLayoutContainer(getContext());
        layoutContainer.setLayoutContainerListener(this);
        addView(layoutContainer);
    }

    @Override
    public void updateModel(Object object) {
        setPage((Page) object);
    }

    @Override
    public void setPage(Page page) {
        super.setPage(page);
        // The page's reader settings decide whether the scroll bars stay visible.
        setAlwaysShowScrollBar(page.getReaderSettings().isSubLayoutScrollBarsAlwaysVisible());
    }

    @Override
    public void updateMarkerPositions() {
        // Vertical example: content height 3000 and view height 1000 give a scroll range
        // (markerSize) of 2000 and an adjustFactor of 1.5. A marker at y 600 with height 900 maps
        // to start 400 and end 1000. Sorting uses LEMarker's natural order. The first marker's
        // start becomes 0 when 400*1.5 < 1000. Adjacent markers whose gap is under one screen meet
        // at the midpoint, so end 1000 and start 1500 both become 1250. The last end becomes
        // markerSize when less than a screen of content follows it. A key with one marker gets
        // none of these pair adjustments.
        if (((LESubLayoutPageDescription) pageDescription).isVertical()) {
            int screenSize = getMeasuredHeight();
            int markerSize = (int) layoutContainer.getBounds().size.height - getMeasuredHeight();
            double adjustFactor = (layoutContainer.getBounds().size.height / markerSize);
            Enumeration<String> markerKeys = markerTable.keys();
            while (markerKeys.hasMoreElements()) {
                String key = markerKeys.nextElement();
                ArrayList<LEMarker> markers = markerTable.get(key);
                for (LEMarker marker : markers) {
                    marker.setOrderPosition((int) (marker.getBounds().origin.y));
                    marker.setStartPosition((int) (marker.getBounds().origin.y / layoutContainer.getBounds().size.height * markerSize));
                    marker.setEndPosition((int) ((marker.getBounds().origin.y + marker.getBounds().size.height) / layoutContainer.getBounds().size.height * markerSize));
                }
                Collections.sort(markers);
                for (int i = 0; i + 1 < markers.size(); i++) {
                    LEMarker marker1 = markers.get(i);
                    LEMarker marker2 = markers.get(i + 1);

                    if (i == 0 && (marker1.getStartPosition() * adjustFactor) < screenSize)
                        marker1.setStartPosition(0);
                    if (marker1.getEndPosition() + screenSize > marker2.getStartPosition()) {
                        float middle = (marker1.getEndPosition() + marker2.getStartPosition()) / 2f;
                        marker1.setEndPosition((int) (middle + 0.5f));
                        marker2.setStartPosition((int) (middle + 0.5f));
                    }

                    if (i + 2 == markers.size() && layoutContainer.getBounds().size.height - (marker2.getEndPosition() * adjustFactor) < screenSize)
                        marker2.setEndPosition(markerSize);
                }
            }
        } else {
            // Same mapping as the vertical branch, using x positions and widths.
            int screenSize = getMeasuredWidth();
            int markerSize = (int) layoutContainer.getBounds().size.width - getMeasuredWidth();
            double adjustFactor = (layoutContainer.getBounds().size.width / markerSize);
            Enumeration<String> markerKeys = markerTable.keys();

            while (markerKeys.hasMoreElements()) {
                String key = markerKeys.nextElement();

                ArrayList<LEMarker> markers = markerTable.get(key);
                for (LEMarker marker : markers) {
                    marker.setOrderPosition((int) (marker.getBounds().origin.x));
                    marker.setStartPosition((int) (marker.getBounds().origin.x / layoutContainer.getBounds().size.width * markerSize));
                    marker.setEndPosition((int) ((marker.getBounds().origin.x + marker.getBounds().size.width) / layoutContainer.getBounds().size.width * markerSize));
                }
                Collections.sort(markers);
                for (int i = 0; i + 1 < markers.size(); i++) {
                    LEMarker marker1 = markers.get(i);
                    LEMarker marker2 = markers.get(i + 1);

                    if (i == 0 && (marker1.getStartPosition() * adjustFactor) < screenSize)
                        marker1.setStartPosition(0);
                    if (marker1.getEndPosition() + screenSize > marker2.getStartPosition()) {
                        float middle = (marker1.getEndPosition() + marker2.getStartPosition()) / 2f;
                        marker1.setEndPosition((int) (middle + 0.5f));
                        marker2.setStartPosition((int) (middle + 0.5f));
                    }

                    if (i + 2 == markers.size() && layoutContainer.getBounds().size.width - (marker2.getEndPosition() * adjustFactor) < screenSize)
                        marker2.setEndPosition(markerSize);
                }
            }
        }
    }

    @Override
    protected LEMarker getMarkerAt(String key) {
        LEMarker result = null;

        // The scroll offset is the container origin, negated and divided by the container scale
        // along the page's axis. One active marker is returned whatever the offset; otherwise the
        // first whose range holds the offset is returned, or null.
        int adjustY = (int) -layoutContainer.getBounds().origin.y;
        int adjustX = (int) -layoutContainer.getBounds().origin.x;
        double adjust = (((LESubLayoutPageDescription) pageDescription).isVertical() ? adjustY : adjustX) / layoutContainer.getScale();
        ArrayList<LEMarker> filteredMarkers = getVisibleMarkers(key);
        if (filteredMarkers.size() == 1)
            result = filteredMarkers.get(0);
        for (int i = 0; result == null && i < filteredMarkers.size(); i++) {
            if (filteredMarkers.get(i).getStartPosition() <= adjust && filteredMarkers.get(i).getEndPosition() >= adjust)
                result = filteredMarkers.get(i);
        }
        return result;
    }

    private ArrayList<LEMarker> markerBuffer;

    /**
     * Returns the shared buffer holding only active markers, so the next call overwrites the list.
     */
    private ArrayList<LEMarker> getVisibleMarkers(String filter) {
        ArrayList<LEMarker> markers = markerTable.get(filter);
        markerBuffer.clear();
        for (LEMarker marker : markers) {
            if (marker.isActive())
                markerBuffer.add(marker);
        }
        return markerBuffer;
    }

    private void updateScrollBarSizes(Constants.Rect bounds) {
        // Skipped when either content dimension is 0. Thumb size is view squared over content: a
        // 1000 view over 4000 content gives 250.
        if (bounds.size.width > 0 && bounds.size.height > 0) {
            if (horizontalScrollBar != null) {
                double horizontalRatio = ((1f * getWidth()) / bounds.size.width);
                double horizontalSize = horizontalRatio * getWidth();
                horizontalScrollBar.setSize((int) (horizontalSize + 0.5));
            }

            if (verticalScrollBar != null) {
                double verticalRatio = ((1f * getHeight()) / bounds.size.height);
                double verticalSize = verticalRatio * getHeight();
                verticalScrollBar.setSize((int) (verticalSize + 0.5));
            }
        }
    }

    public void setShowScrollBar(boolean showScrollBar) {
        this.showScrollBar = showScrollBar;
    }

    /**
     * The flag is stored and passed to both bars.
     */
    public void setAlwaysShowScrollBar(boolean alwaysShowScrollBar) {
        this.alwaysShowScrollBar = alwaysShowScrollBar;
        horizontalScrollBar.setAlwaysVisible(alwaysShowScrollBar);
        verticalScrollBar.setAlwaysVisible(alwaysShowScrollBar);
    }

    @Override
    public ComponentState getComponentStateType() {
        return layoutContainer.getComponentStateType();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both bars are bounded by the new page size.
        horizontalScrollBar.setMaxRight(getWidth());
        horizontalScrollBar.setMaxBottom(getHeight());

        verticalScrollBar.setMaxRight(getWidth());
        verticalScrollBar.setMaxBottom(getHeight());

        sizeChanged = true;

        layoutContainer.setParentBounds(new Constants.Rect(0, 0, w, h));
        // A layout happens only for a non-zero size, either the first time or while a layout is
        // pending. The frame fills the page and the background is cleared. Layout and visibility
        // are posted to the handler, so they run after the current size pass.
        if (w != 0 && h != 0 && ((needsInitialLayout || layoutPending))) {
            needsInitialLayout = false;
            layoutContainer.setFrame(new Constants.Rect(0f, 0f, w, h));
            layoutContainer.clearBackground(true);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    layoutContainer.requestLayout();
                    layoutContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void onContentBoundsChanged(Constants.Rect bounds) {
        // Bars are sized on first use or after a size change. A thumb smaller than the view means
        // the content overflows: the bar value is offset / (content - view), so origin.x -500 with
        // 3000 content and a 1000 view gives 0.25. Otherwise the bar is hidden.
        if (!horizontalScrollBar.isSizeReady() || sizeChanged) {
            updateScrollBarSizes(bounds);
            sizeChanged = false;
        }
        if (horizontalScrollBar.getSize() < getWidth()) {
            int maxTranslateHorizontal = (int) (bounds.size.width - getWidth());
            horizontalScrollBar.setCurrentValue((((float) -bounds.origin.x) * 1f / maxTranslateHorizontal), true);
        } else {
            horizontalScrollBar.hide();
        }

        if (verticalScrollBar.getSize() < getHeight()) {
            int maxTranslateVertical = (int) (bounds.size.height - getHeight());
            verticalScrollBar.setCurrentValue((((float) -bounds.origin.y) * 1f / maxTranslateVertical), true);
        } else {
            verticalScrollBar.hide();
        }

        updateMarkersIfLoaded();
    }

    protected void updateMarkersIfLoaded() {

        // Markers are created once, lazily, after the container reports Loaded, and refreshed only
        // when it has elements.
        if (layoutContainer.getComponentStateType() == ComponentState.Loaded) {
            if (markerTable == null)
                createMarkers();

            if (!getLayoutContainer().getLayoutElements().isEmpty() && markerTable != null) {
                refreshMarkers();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Content is drawn between save and restore, so the bars are drawn afterwards, on top,
        // with the canvas state as it was before.
        if (showScrollBar) {
            canvas.save();
            super.onDraw(canvas);
            canvas.restore();
            drawScrollBars(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    protected void drawScrollBars(Canvas canvas) {
        verticalScrollBar.draw(canvas);
        horizontalScrollBar.draw(canvas);
    }

    @Override
    public void onPagerScrolled(Pager pager, int newIndex, int l, int t, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

    }

    @Override
    public void setFactorScale(double fScale) {
        // The finally block restores scaling and layout updates and ends the scale change even if
        // the base call throws.
        try {
            layoutContainer.setScaling(true);
            layoutContainer.setLayoutUpdatesEnabled(false);
            layoutContainer.beginScaleChange();
            super.setFactorScale(fScale);
        } finally {
            layoutContainer.setScaling(false);
            layoutContainer.setLayoutUpdatesEnabled(true);
            layoutContainer.endScaleChange();
        }
    }

    @Override
    public void onLayoutStart(SwipeDirection fromDirection) {
        super.onLayoutStart(fromDirection);
        // Marks a layout in progress, so a size change before onLayoutEnd lays out again.
        layoutPending = true;
    }

    @Override
    public void onLayoutEnd() {
        super.onLayoutEnd();
        layoutPending = false;
    }

    /**
     * Delegates to the container, which keeps the scroll-permit listener.
     */
    public LayoutContainer.ScrollPermitListener getOnLayoutContainerScrollPermit() {
        return layoutContainer.getOnLayoutContainerScrollPermit();
    }

    /**
     * set the ScrollPermitListener to the LayoutContainer of this page
     *
     * @param listener listener that manages scroll permission
     */
    public void setOnLayoutContainerScrollPermit(LayoutContainer.ScrollPermitListener listener) {
        layoutContainer.setOnLayoutContainerScrollPermit(listener);
    }
}
