package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A receiver of the gestures the {@link EventWellLayout} makes out of touches.
 * Each method returns true when the receiver takes the gesture.
 */
public interface GestureReceiver {

    enum GestureType {
        Tap, Swipe
    }

    enum GestureDirection {
        None, Left, Right, Up, Down
    }

    /** A gesture starts (Tap, None) or moves on; the point is in screen coordinates. */
    boolean handleGesture(GestureType type, GestureDirection direction, Constants.Point touch);

    /** The finger is lifted. */
    boolean endGesture(GestureType type, GestureDirection direction);

    /** The gesture is cancelled. */
    boolean cancelGesture(GestureType type, GestureDirection direction);
}
