/*
 * Moves the container's content by each drag step of a swipe, clamped so the content keeps
 * covering the frame, then lays it out again; ending or cancelling forgets the last touch so the
 * next drag starts fresh.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Gesture receiver of a container that doesn't page: a drag moves its content, kept covering the container's frame.
 */
public class FixedPager implements EventWellListener {

    private final LayoutContainer container;
    private Constants.Point last;

    public FixedPager(LayoutContainer container) {
        this.container = container;
    }

    @Override
    public boolean handleGesture(GestureType type, GestureDirection direction, Constants.Point touch) {
        // The first event of a swipe only records the touch.
        if (type == GestureType.Swipe && last != null) {
            Constants.Rect bounds = container.getBounds();
            Constants.Rect frame = container.frame;
            // For example, with a frame at x 0 and width 400 and content 600 wide, offsetX stays
            // within -200..0.
            container.offsetX = clamp(container.offsetX + touch.x - last.x, frame.origin.x + frame.size.width - bounds.size.width, frame.origin.x);
            container.offsetY = clamp(container.offsetY + touch.y - last.y, frame.origin.y + frame.size.height - bounds.size.height, frame.origin.y);
            container.applyLayout();
        }
        last = touch;
        return true;
    }

    private static double clamp(double value, double min, double max) {
        // Content smaller than the frame gives min > max; it is then pinned to the frame's origin.
        return min > max ? max : Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        last = null;
        return true;
    }

    @Override
    public boolean cancelGesture(GestureType type, GestureDirection direction) {
        last = null;
        return true;
    }
}
