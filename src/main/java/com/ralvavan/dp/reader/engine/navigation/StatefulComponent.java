package com.ralvavan.dp.reader.engine.navigation;

/**
 * An item view of a {@link Pager}: the pager tells it when it becomes current and when it is left.
 */
public interface StatefulComponent {
    /** The pager of the item's own pages, null when it has none. */
    Pager getPager();

    /** The container of the page shown, null when none. */
    LayoutContainer getLayoutContainer();

    /** The pager lets the item be swiped away to that side. */
    void onScrollPermit(SwipeDirection direction);

    /** The item became current, reached from that side (null: from code). */
    void onLayoutStart(SwipeDirection fromDirection);

    /** The item is no longer current. */
    void onLayoutEnd();

    /** The item left the loaded range around the current one. */
    void onPageDeselected();

    ComponentState getComponentStateType();

    void onPagerScrolled(Pager pager, int newIndex, int l, int t, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    /** Frees the item's content for good. */
    void release();
}
