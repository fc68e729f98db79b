/*
 * Shows one child view per adapter item and routes swipes through eventWellReceiver. A swipe along
 * the pager either turns a spread page in portrait or snaps to the neighbour item; any other
 * gesture, or any swipe while this pager can't page, is passed to the current item when that item
 * is itself a Pager. onScreenReached ends the item that was started before, loads the items around
 * the new index, and, while active, starts the current item and notifies the listeners.
 * startedScreen records which item has received onLayoutStart, so each start is matched by exactly
 * one onLayoutEnd. A pager nested as an item becomes active through onLayoutStart and inactive
 * through onLayoutEnd.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.scroll.ScrollMode;
import com.ralvavan.dp.reader.widget.pager.scroll.ScrollTouchHandler;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over the items of an adapter: the articles of a document (each item the pager of its pages) or the pages of
 * an article. One view per item; the current item and its neighbours are loaded, the current one is started.
 * A swipe along the pager's orientation turns to the neighbour (in portrait, first to the other page of a spread);
 * a swipe across it goes to the current item's own pager.
 */
public class Pager extends PagerLayout implements StatefulComponent {

    /**
     * Its count is the item count; while it is null, getScreenCount is 0 and every index lookup
     * returns null.
     */
    protected BaseAdapter _adapter;
    /** Items hear the pager's scroll. */
    protected boolean _monitorScroll = true;

    /**
     * Only SWIPE lets gestures turn pages; SCROLL also installs a ScrollTouchHandler in the
     * constructor.
     */
    private final AVEDocument.NavigationModeType navigationMode;
    private final List<PageChangeListener> pageChangeListeners = new ArrayList<PageChangeListener>();
    private PagerType pagerType;
    private ScrollMode.Behavior overScrollMode;
    private boolean forceClearEventWell;
    private boolean forceSnapEndDirection;
    private boolean pagingEnabled = true;
    private boolean navigationLocked;
    /** An article's pager is active while its article is the current one. */
    private boolean active;
    /**
     * Index of the item that last received onLayoutStart, or -1 when none has.
     */
    private int startedScreen = -1;
    /**
     * Handed to the next item that is started, as the side it was reached from.
     */
    private SwipeDirection fromDirection;

    private final GestureReceiver eventWellReceiver = new GestureReceiver() {
        @Override
        public boolean handleGesture(GestureType type, GestureDirection direction, Constants.Point touch) {
            // && binds tighter than ||, so the null check guards only the inner call; when this
            // pager can page, it claims the gesture without asking the inner one.
            return canPage() || getInnerReceiver() != null && getInnerReceiver().handleGesture(type, direction, touch);
        }

        @Override
        public boolean endGesture(GestureType type, GestureDirection direction) {
            int step = getStep(direction);
            // Taps, other gestures and swipes across the axis go inward, e.g. a vertical swipe on
            // a horizontal pager reaches the vertical pager of the current item.
            if (type != GestureType.Swipe || step == 0) {
                GestureReceiver inner = getInnerReceiver();
                return inner != null && inner.endGesture(type, direction);
            }
            // A swipe along the axis while paging is off is refused here and is not passed inward.
            if (!canPage())
                return false;
            LayoutContainer container = getLayoutContainer();
            // In portrait a spread is read page by page before the pager moves on.
            if (getOrientation() == LinearLayout.HORIZONTAL && container != null && container.getPageModel() instanceof Spread
                    && DeviceUtils.isInPortrait(getContext())) {
                // Example: in a two-page spread at index 0, step +1 gives 1, which is in range, so
                // the spread scrolls to it and listeners hear the same _currentScreen again; from
                // index 1, step +1 gives 2, which is out of range, so the pager moves on.
                int inSpread = container.getCurrentPageIndexInSpread() + step;
                if (inSpread >= 0 && inSpread < ((Spread) container.getPageModel()).getPages().size()) {
                    container.scrollToPage(inSpread, null, true);
                    notifyScreenChanged(this, _currentScreen);
                    return true;
                }
            }
            int index = _currentScreen + step;
            // At either end the swipe is refused, e.g. step -1 at screen 0 gives -1.
            if (index < 0 || index >= getScreenCount())
                return false;
            StatefulComponent current = getComponentAt(_currentScreen);
            // The current item learns which way it is being left before the snap begins.
            if (current != null)
                current.onScrollPermit(step > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
            fromDirection = step > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT;
            // This receiver is passed as the gesture's source; moveTo passes null instead.
            startSnap(index, this);
            return true;
        }

        @Override
        public boolean cancelGesture(GestureType type, GestureDirection direction) {
            GestureReceiver inner = getInnerReceiver();
            return inner != null && inner.cancelGesture(type, direction);
        }
    };

    public Pager(Context context, AVEDocument.NavigationModeType navigationMode) {
        super(context);
        this.navigationMode = navigationMode;
        // The base layout sends touches to touchReceiver, so every gesture enters through
        // eventWellReceiver.
        touchReceiver = eventWellReceiver;
        if (navigationMode == AVEDocument.NavigationModeType.SCROLL)
            pagerMode = new ScrollTouchHandler(this);
    }

    private boolean canPage() {
        // In SCROLL mode this is always false, so swipes along the axis are refused.
        return pagingEnabled && !navigationLocked && navigationMode == AVEDocument.NavigationModeType.SWIPE;
    }

    /** +1 to the next item, -1 to the previous one, 0 for a direction across the pager. */
    private int getStep(GestureReceiver.GestureDirection direction) {
        // Example: on a horizontal pager a Left swipe gives +1, the next item; Right gives -1; Up
        // or Down gives 0. When reversed, +1 becomes -1.
        int step = 0;
        if (getOrientation() == LinearLayout.HORIZONTAL)
            step = direction == GestureReceiver.GestureDirection.Left ? 1 : direction == GestureReceiver.GestureDirection.Right ? -1 : 0;
        else
            step = direction == GestureReceiver.GestureDirection.Up ? 1 : direction == GestureReceiver.GestureDirection.Down ? -1 : 0;
        return isReversed() ? -step : step;
    }

    private GestureReceiver getInnerReceiver() {
        StatefulComponent current = getComponentAt(_currentScreen);
        // Only a nested Pager gives an inner receiver; a page item gives null, so the gesture
        // stops here.
        return current instanceof Pager ? ((Pager) current).eventWellReceiver : null;
    }

    public GestureReceiver getPagerLayoutEventWell() {
        return eventWellReceiver;
    }

    public void addPageChangeListener(PageChangeListener listener) {
        // Adding the same listener twice has no effect.
        if (!pageChangeListeners.contains(listener))
            pageChangeListeners.add(listener);
    }

    public void setPagerType(PagerType pagerType) {
        this.pagerType = pagerType;
        // Article pagers start active; other types stay as they were until onLayoutStart or
        // onLayoutEnd.
        active = pagerType == PagerType.PagerArticle;
    }

    public void setOverScrollMode(ScrollMode.Behavior behavior) {
        this.overScrollMode = behavior;
    }

    public void setForceClearEventWell(boolean force) {
        this.forceClearEventWell = force;
    }

    public void setForceSnapEndDirection(boolean force) {
        this.forceSnapEndDirection = force;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean isNavigationLocked() {
        return navigationLocked;
    }

    /** While locked, gestures don't turn pages. */
    public void setNavigationLocked(boolean locked) {
        this.navigationLocked = locked;
    }

    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return navigationMode;
    }

    /**
     * Makes one view per item; the position is kept unless resetCurrentPosition.
     */
    public void setAdapter(BaseAdapter adapter, boolean resetCurrentPosition) {
        // release has to run before the views are removed and the adapter is replaced, because it
        // walks the old children using the old count.
        release();
        removeAllViews();
        _adapter = adapter;
        // The position survives only while it stays in range, e.g. screen 5 with a new count of 3
        // resets to 0.
        if (resetCurrentPosition || _currentScreen >= adapter.getCount())
            _currentScreen = 0;
        for (int i = 0; i < adapter.getCount(); i++)
            addView(adapter.getView(i, null, this));
        // The new views have never been started, so no item needs an onLayoutEnd.
        startedScreen = -1;
        setCurrentScreen(_currentScreen, false);
        // An inactive pager only positions itself; its items are loaded and started when an outer
        // pager calls onLayoutStart.
        if (active) {
            loadPagesAround(_currentScreen);
            startCurrentPage();
            notifyScreenChanged(null, _currentScreen);
        }
    }

    @Override
    protected int getScreenCount() {
        return _adapter != null ? _adapter.getCount() : 0;
    }

    public View getItemView(int index) {
        // Checks both the adapter count and the child count, so an index beyond either gives null
        // instead of throwing.
        return index >= 0 && index < getScreenCount() && index < getChildCount() ? getChildAt(index) : null;
    }

    public StatefulComponent getComponentAt(int index) {
        View view = getItemView(index);
        return view instanceof StatefulComponent ? (StatefulComponent) view : null;
    }

    public int getCurrentPage() {
        return _currentScreen;
    }

    /** The page shown: the current item, or the current page of the current article. */
    public LayoutPagerPage getCurrentLayoutPager() {
        StatefulComponent current = getComponentAt(_currentScreen);
        // Recurses through nested pagers down to the innermost page.
        if (current instanceof Pager)
            return ((Pager) current).getCurrentLayoutPager();
        return current instanceof LayoutPagerPage ? (LayoutPagerPage) current : null;
    }

    // ---- moves

    /** Goes at once to page pageIndex (-1: the one it shows) of the item at index. */
    public void scrollToPage(int index, int pageIndex) {
        scrollToPage(index, pageIndex, null);
    }

    /** Same, the item reached from direction. */
    public void scrollToPage(int index, int pageIndex, SwipeDirection direction) {
        StatefulComponent component = getComponentAt(index);
        // Only a nested Pager item has a pager of its own, since page items return null. It is
        // moved first, so the item is already on its page when the outer move starts it; a
        // negative pageIndex leaves it where it is.
        if (pageIndex >= 0 && component != null && component.getPager() != null && component.getPager() != this)
            component.getPager().moveTo(pageIndex, false, direction);
        moveTo(index, false, direction);
    }

    /** Goes to the first page of the item at index. */
    public void scrollToArticle(int index, boolean animated) {
        StatefulComponent component = getComponentAt(index);
        // Moving to the current item does not rewind it to page 0.
        if (component != null && component.getPager() != null && component.getPager() != this && index != _currentScreen)
            component.getPager().moveTo(0, false, null);
        moveTo(index, animated, null);
    }

    /** Goes to page pageIndex of the current item. */
    public void scrollToPageInCurrent(int pageIndex, boolean animated) {
        StatefulComponent component = getComponentAt(_currentScreen);
        // Only the inner pager moves; this pager's own position and listeners are untouched.
        if (component != null && component.getPager() != null && component.getPager() != this)
            component.getPager().moveTo(pageIndex, animated, null);
    }

    void moveTo(int index, boolean animated, SwipeDirection direction) {
        // Out-of-range indexes are ignored without notifying anyone.
        if (index < 0 || index >= getScreenCount())
            return;
        // When no direction is given it is derived from the index, e.g. from 2 to 4 gives RIGHT,
        // and a move to the same index gives LEFT.
        fromDirection = direction != null ? direction : index > _currentScreen ? SwipeDirection.RIGHT : SwipeDirection.LEFT;
        // An animated move to the current index takes the immediate branch, which reaches the same
        // screen again.
        if (animated && index != _currentScreen) {
            startSnap(index, null);
        } else {
            loadPagesAround(index);
            setCurrentScreen(index, false);
            onScreenReached(index, null);
        }
    }

    @Override
    protected void onScreenReached(int index, GestureReceiver type) {
        // A different index ends the old item; reaching the same index again keeps it started, so
        // startCurrentPage won't start it a second time.
        if (startedScreen != index) {
            StatefulComponent old = getComponentAt(startedScreen);
            if (old != null)
                old.onLayoutEnd();
            startedScreen = -1;
        }
        super.onScreenReached(index, type);
        loadPagesAround(index);
        if (active) {
            startCurrentPage();
            notifyScreenChanged(type, index);
        }
    }

    /** Loads the item at index and (while active) its neighbours; the others are released. */
    public void loadPagesAround(int index) {
        // Example: while active, index 3 loads items 2, 3 and 4 and deselects the rest; while
        // inactive, only item 3 loads.
        int radius = active ? 1 : 0;
        for (int i = 0; i < getScreenCount(); i++) {
            StatefulComponent component = getComponentAt(i);
            if (component == null)
                continue;
            // A nested pager loads around its own current screen, using the radius set by its own
            // active flag.
            if (Math.abs(i - index) > radius)
                component.onPageDeselected();
            else if (component instanceof LayoutPagerPage)
                ((LayoutPagerPage) component).load();
            else if (component instanceof Pager)
                ((Pager) component).loadPagesAround(((Pager) component)._currentScreen);
        }
    }

    /** Unloads the loaded items, so that the next load starts afresh. */
    public void reloadPages() {
        // The started item is ended before it is deselected, and startedScreen is reset, so the
        // next startCurrentPage starts the item again.
        StatefulComponent started = getComponentAt(startedScreen);
        if (started != null)
            started.onLayoutEnd();
        startedScreen = -1;
        for (int i = 0; i < getScreenCount(); i++) {
            StatefulComponent component = getComponentAt(i);
            if (component != null)
                component.onPageDeselected();
        }
    }

    public void layoutPages() {
        requestLayout();
    }

    /** Starts the current item (once). */
    public void startCurrentPage() {
        StatefulComponent current = getComponentAt(_currentScreen);
        // startedScreen makes repeated calls on the same screen start the item only once.
        if (current != null && startedScreen != _currentScreen) {
            startedScreen = _currentScreen;
            current.onLayoutStart(fromDirection);
        }
    }

    /** Lays the loaded pages out again. */
    public void refreshPages() {
        // The upper bound may pass the last item; getComponentAt returns null there and the index
        // is skipped.
        for (int i = Math.max(0, _currentScreen - 1); i <= _currentScreen + 1; i++) {
            StatefulComponent component = getComponentAt(i);
            if (component != null && component.getLayoutContainer() != null)
                component.getLayoutContainer().refreshLayout();
        }
    }

    public void refresh() {
        refreshPages();
    }

    /** Reloads the pages around the current one. */
    public void prepareRefresh() {
        reloadPages();
        loadPagesAround(_currentScreen);
        startCurrentPage();
    }

    public void notifyScreenChanged(GestureReceiver type, int index) {
        // Iterates over a copy, so a listener can add listeners during its callback without a
        // ConcurrentModificationException.
        for (PageChangeListener listener : new ArrayList<PageChangeListener>(pageChangeListeners))
            listener.isAtIndex(this, index, type);
    }

    /** Tells the listeners the page the current item shows. */
    public void commitPageState() {
        StatefulComponent current = getComponentAt(_currentScreen);
        // The inner pager's listeners are notified, not this pager's.
        if (current != null && current.getPager() != null && current.getPager() != this)
            current.getPager().notifyScreenChanged(null, current.getPager()._currentScreen);
    }

    /** Tells the listeners the current item. */
    public void commitArticleState() {
        notifyScreenChanged(null, _currentScreen);
    }

    /** Unloads the item at offset from the current one. */
    public void recycleAt(int offset) {
        // An offset that leads out of range finds no item and does nothing.
        StatefulComponent component = getComponentAt(_currentScreen + offset);
        if (component != null)
            component.onPageDeselected();
    }

    public void releaseResources() {
        reloadPages();
    }

    public void clear() {
        release();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // When _monitorScroll is false, items receive no scroll updates.
        if (_monitorScroll) {
            StatefulComponent current = getComponentAt(_currentScreen);
            if (current != null)
                current.onPagerScrolled(this, _currentScreen, getLeft(), getTop(), l, t, oldl, oldt);
        }
    }

    // ---- as the item of an outer pager

    @Override
    public Pager getPager() {
        return this;
    }

    @Override
    public LayoutContainer getLayoutContainer() {
        // Gives the container of the innermost current page, or null when there is none.
        LayoutPagerPage page = getCurrentLayoutPager();
        return page != null ? page.getLayoutContainer() : null;
    }

    @Override
    public void onScrollPermit(SwipeDirection direction) {
        StatefulComponent current = getComponentAt(_currentScreen);
        if (current != null)
            current.onScrollPermit(direction);
    }

    @Override
    public void onLayoutStart(SwipeDirection direction) {
        // Being started by an outer pager makes this pager active, so it loads its neighbours and
        // starts its own current item.
        active = true;
        fromDirection = direction;
        loadPagesAround(_currentScreen);
        startCurrentPage();
    }

    @Override
    public void onLayoutEnd() {
        // Article pagers stay active after they are ended; other pagers drop to a load radius of
        // 0.
        if (pagerType != PagerType.PagerArticle)
            active = false;
        StatefulComponent started = getComponentAt(startedScreen);
        if (started != null)
            started.onLayoutEnd();
        startedScreen = -1;
    }

    @Override
    public void onPageDeselected() {
        for (int i = 0; i < getScreenCount(); i++) {
            StatefulComponent component = getComponentAt(i);
            if (component != null)
                component.onPageDeselected();
        }
    }

    @Override
    public ComponentState getComponentStateType() {
        StatefulComponent current = getComponentAt(_currentScreen);
        // With no current item the state is None.
        return current != null ? current.getComponentStateType() : ComponentState.None;
    }

    @Override
    public void onPagerScrolled(Pager pager, int newIndex, int l, int t, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }

    @Override
    public void release() {
        // Reset first, so nothing counts as started while the items are released.
        startedScreen = -1;
        for (int i = 0; i < getScreenCount(); i++) {
            StatefulComponent component = getComponentAt(i);
            if (component != null)
                component.release();
        }
    }
}
