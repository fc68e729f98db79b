/*
 * A LayoutContainer used inside a SubLayoutPagerPage rather than as a root. It puts its elements
 * on layer 0, turns off parallax, keeps a transparent background and serves a FixedPager built
 * over itself as its event listener. layoutContent maps the description's content mode to fit or
 * fill layout, then applies it. Whenever the layout updates, updateParentPage passes the resulting
 * frame to the parent page, which updates its scroll bars and markers.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.util.List;

/**
 * Container of the {@link LayoutElement}
 */
public class SubLayoutContainer extends LayoutContainer {

    /**
     * Created over this container in the constructor and returned by getEventWellListener.
     */
    protected FixedPager eventWellListener;

    public SubLayoutContainer(Context context) {
        super(context);
        rootContainer = false;
        eventWellListener = new FixedPager(this);

        // sub layout elements are put on layer 0
        elementsLayer = 0;

        // Parallax animation is off for sub layouts.
        setActivatedParallaxAnimation(false);
    }

    /**
     * Clean the LayoutContainer
     */
    @Override
    public void onLayoutReset() {
        super.onLayoutReset();
    }

    @Override
    public EventWellListener getEventWellListener() {
        return eventWellListener;
    }

    @Override
    protected void onLayoutStart() {
    }

    @Override
    public void updateParentPage() {
        super.updateParentPage();
        // A non-null parent must be a SubLayoutPagerPage. It receives the frame so its scroll bars
        // and markers follow the content.
        if (getParent() != null) {
            ((SubLayoutPagerPage) getParent()).onContentBoundsChanged(frame);
        }
    }

    @Override
    protected void setElements(List<LayoutElement<?>> elements) {
        super.setElements(elements);
        // The parent is notified of new elements only once a description is set.
        if (layoutElementDescription != null) {
            updateParentPage();
        }
    }

    @Override
    public void layoutContent() {
        // Offsets reset to 0 first. The content rect is the description's size at origin 0,0. Mode
        // 1 fits without stretch, modes 2 to 4 fill, and any other mode fits with stretch.
        Constants.Rect screenRect = frame;
        offsetX = 0;
        offsetY = 0;

        switch ((int) layoutElementDescription.getPageContentMode()) {
            case 1:
                layoutWithRect(new Constants.Rect(0, 0, layoutElementDescription.getSize().width, layoutElementDescription.getSize().height), screenRect, false);
                break;
            case 2:
            case 3:
            case 4:
                layoutToFill(new Constants.Rect(0, 0, layoutElementDescription.getSize().width, layoutElementDescription.getSize().height), screenRect);
                break;
            default:
                layoutWithRect(new Constants.Rect(0, 0, layoutElementDescription.getSize().width, layoutElementDescription.getSize().height), screenRect, true);
        }

        // Applied once, after the branch has set up the scale and position.
        applyLayout();
    }

    /**
     * Layout the content of the LayoutContainer into the given rect.
     */
    public void layoutWithRect(Constants.Rect contentRect, Constants.Rect viewRect, boolean stretch) {
        double contentRectWidth = contentRect.size.width;
        double contentRectHeight = contentRect.size.height;

        scaleFactor = 1.0f;
        // The scale resets to 1, then the aspect ratios are compared. For a horizontal sub layout
        // with a 1024x768 view (ratio 1.33) and 500x768 content (0.65), the view is wider, so the
        // content fills. With 2000x768 content (2.6) it fits instead. Vertical sub layouts fill
        // when the view is taller in proportion than the content.
        if (layoutElementDescription instanceof LESubLayoutPageDescription
                && ((viewRect.size.width / viewRect.size.height) > (contentRectWidth / contentRectHeight))
                && (((LESubLayoutPageDescription) layoutElementDescription).isVertical() == false)) {
            // horizontal subLayoutPage whose view is wider than its content
            layoutToFill(contentRect, viewRect);
        } else if (layoutElementDescription instanceof LESubLayoutPageDescription
                && ((viewRect.size.width / viewRect.size.height) < (contentRectWidth / contentRectHeight))
                && (((LESubLayoutPageDescription) layoutElementDescription).isVertical() == true)) {
            // vertical subLayoutPage whose view is taller than its content
            layoutToFill(contentRect, viewRect);
        } else {
            layoutToFit(contentRect, viewRect, stretch);
        }
    }

    @Override
    public void clearBackground(boolean eraseParentPageBackground) {
        // The argument is ignored; the background view is always made transparent.
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * set the page to the LayoutContainer
     *
     * @param page page to set
     */
    @Override
    public void setPage(Page page) {
        super.setPage(page);
    }

    @Override
    protected void onLayoutPrepare() {
    }

    @Override
    protected void onLayoutFinish() {
    }

}
