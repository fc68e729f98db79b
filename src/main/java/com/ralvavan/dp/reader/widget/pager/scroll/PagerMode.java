package com.ralvavan.dp.reader.widget.pager.scroll;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureDirection;
import com.ralvavan.dp.reader.engine.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Touch handling of a {@link PagerLayout} for one navigation mode; the layout hands it the touches it takes.
 */
public abstract class PagerMode {

    protected PagerLayout pagerLayout;

    public PagerMode(PagerLayout pagerLayout) {
        this.pagerLayout = pagerLayout;
    }

    public abstract AVEDocument.NavigationModeType getNavigationMode();

    public abstract ViewGroup getScrollContainer();

    public abstract void onTouchDown();

    /** @param newX the move since the last event, positive when the content goes forward; returns whether it goes the way the gesture began */
    public abstract boolean onHorizontalMove(MotionEvent event, int newX);

    public abstract boolean onVerticalMove(MotionEvent event, int newY);

    public abstract void onTouchUp();

    /** Ends the gesture: the next touch starts a new one. */
    public boolean reset(GestureType gestureType, GestureDirection gestureDirection) {
        pagerLayout.getVelocityTracker().clear();
        return true;
    }
}
