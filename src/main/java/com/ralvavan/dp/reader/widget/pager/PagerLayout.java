/*
 * ViewGroup pager that places each child one full screen apart and pans between them with a
 * Scroller stepped by a main-thread Runnable. getScreenPosition is shared by layout and scrolling:
 * child i sits at i * (size + margin), negated when reversed, so scrolling to that offset shows
 * it. startSnap tells listeners the target and starts the scroll. When the Scroller finishes,
 * scrollStep records the new screen through onScreenReached and then reports the drop.
 * setCurrentScreen without animation jumps at once and sends no listener events. Touches are taken
 * only when the default touch handling is off and a PagerMode is set, and are then forwarded to
 * that mode.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.GestureDirection;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.GestureType;
import com.ralvavan.dp.reader.widget.pager.scroll.PagerMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children side by side (one screen each, along its orientation, backwards when reversed) and moves from
 * screen to screen. By default it takes no touch itself (gestures come to it from the event well); a {@link PagerMode}
 * that turns the default off gets the touches that reach the layout.
 */
public class PagerLayout extends ViewGroup {

    public interface SwipeListener {
        void onMovingToIndex(PagerLayout pager, int index, GestureReceiver type);

        void onDroppedToIndex(PagerLayout pager, int index, GestureReceiver type);
    }

    private static final int SNAP_DURATION = 350;

    /**
     * The shown screen's index; it changes only when a snap ends or on a direct setCurrentScreen.
     */
    protected int _currentScreen;
    protected PagerMode pagerMode;
    /** The receiver named as the cause of moves made by touch. */
    protected GestureReceiver touchReceiver;

    private int orientation = LinearLayout.HORIZONTAL;
    private boolean reversed;
    private int margin;
    /**
     * While true, both touch methods return false and touches are left to the children.
     */
    private boolean activatedDefaultTouchEvent = true;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int maximumVelocity;
    private final int touchSlop;
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Target of the snap in progress, or -1 when none; onLayout leaves the scroll alone while it
     * is set.
     */
    private int snapIndex = -1;
    private GestureReceiver snapType;
    /**
     * The drag origin, used for the slop test, and the previous position, used for per-event
     * deltas.
     */
    private float startX, startY, lastX, lastY;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset advances the Scroller to the current time and returns false once
            // the scroll is done, which ends the loop.
            boolean running = scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (running && !scroller.isFinished()) {
                // About one frame at 60 Hz between updates.
                handler.postDelayed(this, 16);
            } else if (snapIndex >= 0) {
                // snapIndex is cleared before the callbacks, so a listener that starts a new snap
                // keeps its own target.
                int index = snapIndex;
                snapIndex = -1;
                onScreenReached(index, snapType);
                // Iterates a copy, so a listener may register other listeners while being called.
                for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners))
                    l.onDroppedToIndex(PagerLayout.this, index, snapType);
            }
        }
    };

    public PagerLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
        maximumVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    /** LinearLayout.HORIZONTAL or VERTICAL. */
    public int getOrientation() {
        return orientation;
    }

    public void setInversedReading(boolean reversed) {
        this.reversed = reversed;
        requestLayout();
    }

    public boolean isReversed() {
        return reversed;
    }

    /** Gap in pixels between two screens. */
    public void setMarginViews(int margin) {
        this.margin = margin;
        requestLayout();
    }

    public void setActivatedDefaultTouchEvent(boolean activated) {
        this.activatedDefaultTouchEvent = activated;
    }

    public Scroller getScroller() {
        return scroller;
    }

    public VelocityTracker getVelocityTracker() {
        // Obtained lazily and kept until finishTouchScroll recycles it.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        return velocityTracker;
    }

    public void trackMotionEvent(MotionEvent event) {
        getVelocityTracker().addMovement(event);
    }

    public int getMaximumVelocity() {
        return maximumVelocity;
    }

    public int getCurrentScreen() {
        return _currentScreen;
    }

    /** Scroll offset of the screen at index. */
    protected int getScreenPosition(int index) {
        int size = orientation == LinearLayout.HORIZONTAL ? getWidth() : getHeight();
        // Example: width 1000, margin 20 and index 2 give 2040, or -2040 when reversed, so
        // reversed screens lie left of (or above) the first.
        return (reversed ? -1 : 1) * index * (size + margin);
    }

    /** Number of screens; the children beyond it (e.g. overlays) are not screens. */
    protected int getScreenCount() {
        return getChildCount();
    }

    /**
     * Moves to the screen at index, smoothly; a mode given means the move comes from a touch.
     */
    public void snapToScreen(PagerMode mode, int index) {
        // The index is clamped into 0..count-1: 7 with 5 screens snaps to 4, and -1 snaps to 0.
        // With no children the clamp still gives 0. A mode names touchReceiver as the cause; null
        // names none.
        startSnap(Math.max(0, Math.min(index, getScreenCount() - 1)), mode != null ? touchReceiver : null);
    }

    public void snapToCurrentScreen(PagerMode mode) {
        snapToScreen(mode, _currentScreen);
    }

    protected void startSnap(int index, GestureReceiver type) {
        // Listeners hear of a move only when the target differs, so re-snapping to the current
        // screen sends no moving event, yet scrollStep still reports the drop.
        if (index != _currentScreen) {
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners))
                l.onMovingToIndex(this, index, type);
        }
        snapIndex = index;
        snapType = type;
        int to = getScreenPosition(index);
        // Cancels the previous loop, so a new snap never runs two step loops at once.
        handler.removeCallbacks(scrollStep);
        // The cross axis is scrolled back to 0 along with the main axis.
        if (orientation == LinearLayout.HORIZONTAL)
            scroller.startScroll(getScrollX(), getScrollY(), to - getScrollX(), -getScrollY(), SNAP_DURATION);
        else
            scroller.startScroll(getScrollX(), getScrollY(), -getScrollX(), to - getScrollY(), SNAP_DURATION);
        // Posted, not run, so the first step happens on a later main-loop turn.
        handler.post(scrollStep);
    }

    /** Hook: the move to index has ended. */
    protected void onScreenReached(int index, GestureReceiver type) {
        _currentScreen = index;
    }

    /** Shows the screen at index, smoothly or at once; nothing more. */
    public void setCurrentScreen(int index, boolean animate) {
        if (animate) {
            startSnap(index, null);
            return;
        }
        // Stops any running snap without its drop callbacks and resets snapIndex, so onLayout
        // re-aligns again.
        handler.removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        snapIndex = -1;
        _currentScreen = index;
        scrollToScreen();
    }

    private void scrollToScreen() {
        int to = getScreenPosition(_currentScreen);
        scrollTo(orientation == LinearLayout.HORIZONTAL ? to : 0, orientation == LinearLayout.HORIZONTAL ? 0 : to);
    }

    /** The touch that moved the layout is over. */
    public void finishTouchScroll() {
        if (velocityTracker != null) {
            // The tracker is returned to its pool and the field is nulled, so getVelocityTracker
            // obtains a new one for the next touch.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Takes over from its children a drag along its orientation. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (activatedDefaultTouchEvent || pagerMode == null)
            return false;
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = lastX = x;
            startY = lastY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The drag is taken only when it moves past the touch slop along the orientation and
            // further along it than across. With slop 16, a horizontal pager intercepts dx 30, dy
            // 10, but leaves dx 30, dy 40 to the child.
            float along = Math.abs(orientation == LinearLayout.HORIZONTAL ? x - startX : y - startY);
            if (along > touchSlop && along > Math.abs(orientation == LinearLayout.HORIZONTAL ? y - startY : x - startX)) {
                trackMotionEvent(event);
                // The gesture starts at the intercepting move, since the actual down went to the
                // child.
                pagerMode.onTouchDown();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activatedDefaultTouchEvent || pagerMode == null)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackMotionEvent(event);
                pagerMode.onTouchDown();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is previous minus current: a finger moving left by 12 px gives +12,
                // the content going forward.
                if (orientation == LinearLayout.HORIZONTAL)
                    pagerMode.onHorizontalMove(event, (int) (lastX - x));
                else
                    pagerMode.onVerticalMove(event, (int) (lastY - y));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackMotionEvent(event);
                pagerMode.onTouchUp();
                // Each up or cancel ends the gesture: the last event is tracked and onTouchUp
                // called before reset clears the velocity tracker.
                pagerMode.reset(GestureType.Swipe, GestureDirection.None);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured to exactly the layout's size, so each fills one screen.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getScreenPosition(i);
            if (orientation == LinearLayout.HORIZONTAL)
                child.layout(position, 0, position + width, height);
            else
                child.layout(0, position, width, position + height);
        }
        // The scroll is re-aligned to the current screen after a size or orientation change, but
        // not during a snap, whose animation would jump.
        if (snapIndex < 0)
            scrollToScreen();
    }
}
