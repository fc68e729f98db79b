package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of one page (or spread): it lays out the page's elements, background elements first, at their relative frames
 * scaled to fit, and drives their lifecycle (load, start, stop, release). In portrait a spread is read page by page.
 */
public class LayoutContainer extends FrameLayout {

    public interface LayoutContainerListener {
        void onLayoutElementsCreated(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElements);

        void onLayoutElementsLoaded(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElements);
    }

    /** Told when the pager lets the page be swiped away to one side. */
    public interface ScrollPermitListener {
        void onScrollPermit(SwipeDirection direction);
    }

    /** Zooms and page scrolls of the container, each run as a {@link NavigationAnimation}. */
    public class AnimationsManager {
        private AnimationMultiple.AnimationMultipleListener listener;
        private NavigationAnimation running;

        public void setListener(AnimationMultiple.AnimationMultipleListener listener) {
            this.listener = listener;
        }

        /** Zooms so that rect (relative to the page, 0..1) is centred, at zoomFactor times the fitted scale. */
        public void zoomTo(Constants.Rect rect, double zoomFactor) {
            Constants.Size size = getContentSize();
            double s = screenFitScale * zoomFactor;
            double toX = frame.size.width / 2 - (rect.origin.x + rect.size.width / 2) * size.width * s;
            double toY = frame.size.height / 2 - (rect.origin.y + rect.size.height / 2) * size.height * s;
            animate(zoomFactor, toX, toY, 300, listener);
        }

        public boolean isRunning() {
            return running != null && running.isAnimationRunning();
        }

        void animate(final double toScale, final double toX, final double toY, long duration, AnimationMultiple.AnimationMultipleListener l) {
            if (running != null)
                running.stopAnimation();
            final double fromScale = scaleFactor, fromX = offsetX, fromY = offsetY;
            running = new NavigationAnimation(duration);
            running.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
                public void onAnimationMultipleStarted(Object animation) {
                }

                public void onAnimationMultipleChanged(Object animation, float[] values) {
                    float t = values[0];
                    scaleFactor = fromScale + (toScale - fromScale) * t;
                    offsetX = fromX + (toX - fromX) * t;
                    offsetY = fromY + (toY - fromY) * t;
                    applyLayout();
                }

                public void onAnimationMultipleStopped(Object animation) {
                }

                public void onAnimationMultipleEnded(Object animation) {
                }
            });
            running.setAnimationListener(l);
            running.startAnimation();
        }
    }

    protected boolean rootContainer = true;
    /** Layer the page's elements go on; background elements are on layer 0. */
    protected int elementsLayer = 1;
    /** The rect the content is laid out into, in the container's coordinates. */
    protected Constants.Rect frame = new Constants.Rect();
    protected double offsetX;
    protected double offsetY;
    /** Zoom over the fitted size. */
    protected double scaleFactor = 1;
    protected double screenFitScale = 1;
    protected Page layoutElementDescription;
    protected View backgroundView;

    private final FrameLayout[] layers = new FrameLayout[2];
    private final List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
    private LayoutContainerListener layoutContainerListener;
    private ScrollPermitListener scrollPermitListener;
    private ComponentState state = ComponentState.None;
    private final AnimationsManager animationsManager = new AnimationsManager();
    private final ReadingMotionDetector readingMotionDetector = new ReadingMotionDetector();
    private Constants.Rect parentBounds;
    private final Constants.Rect parentBoundsInScreen = new Constants.Rect();
    private final int[] location = new int[2];
    private int currentPageIndexInSpread;
    private int bottomOffset;
    private boolean layoutUpdatesEnabled = true;
    private boolean scaling;
    private boolean frameChanged;
    private boolean parallaxAnimation = true;

    public LayoutContainer(Context context) {
        super(context);
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(Color.WHITE);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new FrameLayout(context);
            addView(layers[i], new LayoutParams(0, 0));
        }
    }

    public void setLayoutContainerListener(LayoutContainerListener listener) {
        this.layoutContainerListener = listener;
    }

    /**
     * Shows page: its elements are created (background first) and placed, not yet loaded.
     */
    public void setPage(Page page) {
        resetContent(true);
        layoutElementDescription = page;
        currentPageIndexInSpread = 0;
        List<LayoutElement<?>> created = new ArrayList<LayoutElement<?>>();
        List<LayoutElementDescription> descriptions = new ArrayList<LayoutElementDescription>(page.getBackgroundElements());
        descriptions.addAll(page.getLayoutElements());
        for (LayoutElementDescription description : descriptions) {
            LayoutElement<?> element = LayoutElementFactory.createElement(description, getContext());
            if (element != null)
                created.add(element);
        }
        setElements(created);
        notifyListeners(true);
        layoutContent();
    }

    protected void setElements(List<LayoutElement<?>> elements) {
        for (LayoutElement<?> element : elements) {
            element.setLayoutContainerParent(this);
            boolean background = layoutElementDescription != null
                    && layoutElementDescription.getBackgroundElements().contains(element.getLayoutElementDescription());
            layers[background ? 0 : elementsLayer].addView(element);
            this.elements.add(element);
        }
    }

    public Page getPageModel() {
        return layoutElementDescription;
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return elements;
    }

    /** The views the page's elements live in, in drawing order. */
    public List<LayoutElement<?>> getChildrenCollection() {
        return elements;
    }

    /** Loads and shows the elements' content. */
    public void load() {
        if (layoutElementDescription == null || state != ComponentState.None)
            return;
        state = ComponentState.Loading;
        onLayoutPrepare();
        for (LayoutElement<?> element : new ArrayList<LayoutElement<?>>(elements)) {
            element.startLoading();
            element.displayContent();
        }
        state = ComponentState.Loaded;
        onLayoutFinish();
        notifyListeners(false);
    }

    /** The page became the one read: playback starts. */
    public void start() {
        onLayoutStart();
        for (LayoutElement<?> element : elements)
            element.startPlayback();
    }

    /** The page is no longer the one read. */
    public void stop() {
        for (LayoutElement<?> element : elements)
            element.pauseContent();
    }

    /**
     * Releases the elements and removes them.
     *
     * @param clearPage also forgets the page
     */
    public void resetContent(boolean clearPage) {
        for (LayoutElement<?> element : elements) {
            if (state != ComponentState.None)
                element.stopAndRelease();
            element.releaseContent();
            ((ViewGroup) element.getParent()).removeView(element);
        }
        elements.clear();
        state = ComponentState.None;
        onLayoutReset();
        if (clearPage)
            layoutElementDescription = null;
    }

    public boolean isLoaded() {
        return state == ComponentState.Loaded;
    }

    public ComponentState getComponentStateType() {
        return state;
    }

    protected void onLayoutPrepare() {
    }

    protected void onLayoutStart() {
    }

    protected void onLayoutFinish() {
    }

    public void onLayoutReset() {
        animationsManager.listener = null;
        scaleFactor = 1;
    }

    public EventWellListener getEventWellListener() {
        return null;
    }

    private void notifyListeners(final boolean created) {
        final List<LayoutElement<?>> list = new ArrayList<LayoutElement<?>>(elements);
        if (layoutContainerListener != null) {
            if (created)
                layoutContainerListener.onLayoutElementsCreated(this, list);
            else
                layoutContainerListener.onLayoutElementsLoaded(this, list);
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent<LayoutContainerListener>(LayoutContainerListener.class) {
            @Override
            public void dispatch(LayoutContainerListener listener) {
                if (created)
                    listener.onLayoutElementsCreated(LayoutContainer.this, list);
                else
                    listener.onLayoutElementsLoaded(LayoutContainer.this, list);
            }
        });
    }

    // ---- layout

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (rootContainer) {
            frame = new Constants.Rect(0, 0, w, h - bottomOffset);
            layoutContent();
        }
    }

    /** The content is laid out into frame at the next layout pass. */
    public void setFrame(Constants.Rect frame) {
        this.frame = frame;
        frameChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (frameChanged) {
            frameChanged = false;
            layoutContent();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setParentBounds(Constants.Rect parentBounds) {
        this.parentBounds = parentBounds;
    }

    private Constants.Size getContentSize() {
        Constants.Size size = layoutElementDescription.getSize();
        // In portrait a spread is fitted by its pages, and scrolled from one to the next.
        if (isPagedSpread())
            size = new Constants.Size(size.width, ((Spread) layoutElementDescription).getPages().get(0).getSize().height);
        return size;
    }

    private boolean isPagedSpread() {
        return layoutElementDescription instanceof Spread && !((Spread) layoutElementDescription).getPages().isEmpty()
                && DeviceUtils.isInPortrait(getContext());
    }

    /** Fits the page into the frame at its alignment (a spread in portrait: one of its pages). */
    public void layoutContent() {
        if (layoutElementDescription == null || frame.size.width <= 0 || frame.size.height <= 0)
            return;
        Constants.Size size = layoutElementDescription.getSize();
        if (isPagedSpread()) {
            Constants.Rect page = getPageRect(currentPageIndexInSpread);
            layoutToFit(new Constants.Rect(0, 0, page.size.width * size.width, page.size.height * size.height), frame, true);
            offsetX -= page.origin.x * size.width * screenFitScale;
        } else {
            layoutToFit(new Constants.Rect(0, 0, size.width, size.height), frame, true);
        }
        applyLayout();
    }

    /** Scales the content to fill the view rect (the content may overflow it). */
    public void layoutToFill(Constants.Rect contentRect, Constants.Rect viewRect) {
        screenFitScale = Math.max(viewRect.size.width / contentRect.size.width, viewRect.size.height / contentRect.size.height);
        offsetX = viewRect.origin.x;
        offsetY = viewRect.origin.y;
    }

    /**
     * Scales the content to fit in the view rect, placed by the page's alignment.
     *
     * @param stretch false keeps the content at most at its own size
     */
    public void layoutToFit(Constants.Rect contentRect, Constants.Rect viewRect, boolean stretch) {
        screenFitScale = Math.min(viewRect.size.width / contentRect.size.width, viewRect.size.height / contentRect.size.height);
        if (!stretch)
            screenFitScale = Math.min(screenFitScale, 1);
        int alignment = layoutElementDescription.getAlignmentPosition();
        offsetX = viewRect.origin.x + (viewRect.size.width - contentRect.size.width * screenFitScale) * (alignment % 3) / 2;
        offsetY = viewRect.origin.y + (viewRect.size.height - contentRect.size.height * screenFitScale) * (alignment / 3) / 2;
    }

    /** Places the layers at the offset and size of the content and the elements in them. */
    public void applyLayout() {
        if (layoutElementDescription == null || !layoutUpdatesEnabled)
            return;
        Constants.Rect bounds = getBounds();
        for (FrameLayout layer : layers) {
            LayoutParams params = (LayoutParams) layer.getLayoutParams();
            params.width = (int) Math.round(bounds.size.width);
            params.height = (int) Math.round(bounds.size.height);
            params.setMargins((int) Math.round(bounds.origin.x), (int) Math.round(bounds.origin.y), 0, 0);
            layer.setLayoutParams(params);
        }
        // New sizes set during a layout pass (from onSizeChanged or onLayout) are dropped with that
        // pass: the layers ask again after it.
        if (isInLayout())
            post(new Runnable() {
                @Override
                public void run() {
                    for (FrameLayout layer : layers)
                        layer.requestLayout();
                }
            });
        for (LayoutElement<?> element : elements)
            element.updateBoundsFromContainer();
        if (!scaling)
            updateParentPage();
    }

    /** Hook for containers inside a page: tells the page the content moved. */
    public void updateParentPage() {
    }

    public void refreshLayout() {
        layoutContent();
    }

    public void setBottomOffset(int bottomOffset) {
        frame.size.height += this.bottomOffset - bottomOffset;
        this.bottomOffset = bottomOffset;
        layoutContent();
    }

    /** The view is hidden while the screen turns; it is laid out again and shown after the change. */
    public void onOrientationChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                layoutContent();
            }
        });
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public void setLayoutUpdatesEnabled(boolean enabled) {
        this.layoutUpdatesEnabled = enabled;
    }

    /** A running zoom or page scroll stops. */
    public void beginScaleChange() {
        if (animationsManager.running != null)
            animationsManager.running.stopAnimation();
    }

    public void endScaleChange() {
        applyLayout();
    }

    /** Multiplies the zoom by ratio. */
    public void setFactorScale(double ratio) {
        scaleFactor *= ratio;
        applyLayout();
    }

    public void setActivatedParallaxAnimation(boolean activated) {
        this.parallaxAnimation = activated;
    }

    public void clearBackground(boolean eraseParentPageBackground) {
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
        if (eraseParentPageBackground && getParent() instanceof View)
            ((View) getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    // ---- geometry

    public double getScale() {
        return scaleFactor;
    }

    public double getScreenFitScale() {
        return screenFitScale;
    }

    /** The content's rect in the container: offset and scaled size. */
    public Constants.Rect getBounds() {
        Constants.Size size = layoutElementDescription != null ? layoutElementDescription.getSize() : new Constants.Size(0, 0);
        double s = scaleFactor * screenFitScale;
        return new Constants.Rect(offsetX, offsetY, size.width * s, size.height * s);
    }

    /** The parent's visible rect (or the container's) on the screen, measured now. */
    public Constants.Rect getParentBoundsInScreenUpdate() {
        View view = parentBounds != null && getParent() instanceof View ? (View) getParent() : this;
        view.getLocationOnScreen(location);
        parentBoundsInScreen.origin.x = location[0] + (parentBounds != null ? parentBounds.origin.x : 0);
        parentBoundsInScreen.origin.y = location[1] + (parentBounds != null ? parentBounds.origin.y : 0);
        parentBoundsInScreen.size.width = parentBounds != null ? parentBounds.size.width : getWidth();
        parentBoundsInScreen.size.height = parentBounds != null ? parentBounds.size.height : getHeight();
        return parentBoundsInScreen;
    }

    /** The container's rect on the screen inside its padding. */
    public Constants.Rect getBoundsWithoutPadding() {
        getLocationOnScreen(location);
        return new Constants.Rect(location[0] + getPaddingLeft(), location[1] + getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    /** Rect of the page at index in a spread, relative to the spread (0..1); the whole page otherwise. */
    public Constants.Rect getPageRect(int index) {
        Constants.Rect rect = new Constants.Rect(0, 0, 1, 1);
        if (layoutElementDescription instanceof Spread) {
            Spread spread = (Spread) layoutElementDescription;
            for (int i = 0; i < spread.getPages().size() && i <= index; i++) {
                rect.origin.x += rect.size.width * (i > 0 ? 1 : 0);
                rect.size.width = spread.getPages().get(i).getSize().width / spread.getSize().width;
                rect.size.height = spread.getPages().get(i).getSize().height / spread.getSize().height;
            }
        }
        return rect;
    }

    // ---- pages of a spread

    public int getCurrentPageIndexInSpread() {
        return currentPageIndexInSpread;
    }

    public int getCurrentPageIndex() {
        return currentPageIndexInSpread;
    }

    /**
     * Shows the page at index of a spread; listener hears the move's {@link NavigationAnimation}.
     */
    public void scrollToPage(int index, AnimationMultiple.AnimationMultipleListener listener, boolean animated) {
        if (layoutElementDescription instanceof Spread)
            index = Math.max(0, Math.min(index, ((Spread) layoutElementDescription).getPages().size() - 1));
        double toX = offsetX;
        if (isPagedSpread() && index != currentPageIndexInSpread)
            toX += (getPageRect(currentPageIndexInSpread).origin.x - getPageRect(index).origin.x) * getBounds().size.width;
        currentPageIndexInSpread = index;
        animationsManager.animate(scaleFactor, toX, offsetY, animated ? 300 : 0, listener);
    }

    public AnimationsManager getAnimationsManager() {
        return animationsManager;
    }

    public ReadingMotionDetector getReadingMotionDetector() {
        return readingMotionDetector;
    }

    // ---- scroll permission

    public void onScrollPermit(SwipeDirection direction) {
        if (scrollPermitListener != null)
            scrollPermitListener.onScrollPermit(direction);
    }

    public ScrollPermitListener getOnLayoutContainerScrollPermit() {
        return scrollPermitListener;
    }

    public void setOnLayoutContainerScrollPermit(ScrollPermitListener listener) {
        this.scrollPermitListener = listener;
    }
}
