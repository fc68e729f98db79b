package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen touch layer of the reader (one per process). It makes gestures out of the touches that reach it, or that
 * an element hands to it, and offers them to the element's listener and to the registered receivers. Touch is
 * blocked while disabled (jumps, zooms).
 */
@SuppressLint("ViewConstructor")
public class EventWellLayout extends FrameLayout {

    private static EventWellLayout instance;

    private final List<GestureReceiver> receivers = new ArrayList<GestureReceiver>();
    private final int touchSlop;
    private boolean touchEnabled = true;
    private float startX, startY;
    private GestureReceiver.GestureType gestureType = GestureReceiver.GestureType.Tap;
    private GestureReceiver.GestureDirection gestureDirection = GestureReceiver.GestureDirection.None;

    private EventWellLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static synchronized EventWellLayout getInstance(Context context) {
        if (instance == null) {
            instance = new EventWellLayout(context);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void addEventReceiver(GestureReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    /**
     * A touch down on an element that handles touches itself (a web view) is offered to the element's listener: it
     * returns true when the touch goes below, to the layout. The element then forwards the rest of the touch with
     * forwardTouchToLayout.
     */
    public boolean dispatchTouchBelow(EventWellListener<?> listener, MotionEvent event) {
        return touchEnabled && track(listener, event);
    }

    /** Hands a touch an element let go below on to the receivers of the layout. */
    public void forwardTouchToLayout(EventWellListener<?> listener, MotionEvent event) {
        if (touchEnabled) {
            track(null, event);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && track(null, event);
    }

    /**
     * Makes the gesture of a touch and offers it to the listener, or to every receiver when the listener is null.
     * A move beyond the touch slop turns a tap into a swipe along its main axis.
     */
    private boolean track(GestureReceiver listener, MotionEvent event) {
        Constants.Point point = new Constants.Point(event.getRawX(), event.getRawY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                gestureType = GestureReceiver.GestureType.Tap;
                gestureDirection = GestureReceiver.GestureDirection.None;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                if (Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                    gestureType = GestureReceiver.GestureType.Swipe;
                    gestureDirection = Math.abs(dx) > Math.abs(dy)
                            ? (dx > 0 ? GestureReceiver.GestureDirection.Right : GestureReceiver.GestureDirection.Left)
                            : (dy > 0 ? GestureReceiver.GestureDirection.Down : GestureReceiver.GestureDirection.Up);
                }
                break;
            default:
                break;
        }
        boolean handled = false;
        for (GestureReceiver receiver : listener != null ? Collections.singletonList(listener) : new ArrayList<GestureReceiver>(receivers)) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    handled |= receiver.endGesture(gestureType, gestureDirection);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handled |= receiver.cancelGesture(gestureType, gestureDirection);
                    break;
                default:
                    handled |= receiver.handleGesture(gestureType, gestureDirection, point);
            }
        }
        return handled;
    }
}
