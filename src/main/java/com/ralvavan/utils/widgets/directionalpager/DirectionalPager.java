package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.ralvavan.utils.R;
import com.ralvavan.utils.widgets.LayoutDirectionCompat;

import java.util.LinkedList;
import java.util.Queue;

public class DirectionalPager extends AdapterView<ListAdapter> implements LayoutDirectionCompat.LayoutDirectionViewCompat {

    public static enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public static final boolean DEBUG = false;
    public static final int DEFAULT_VELOCITY = 500;
    public static final int DEFAULT_MIN_VELOCITY_FOR_SWIPE = 1000;
    public static final int ANIMS_DEF_DURATION = 250;
    protected ListAdapter _adapter;
    protected final DataSetObserver _observer = new DataSetObserver() {
        // The steps run in this order: stop the animation, recycle every cell, clear the map, jump
        // back to the same position, then rebuild the window around it.
        public void onChanged() {
            // First, abort any scroll/snap in progress
            _scroller.abortAnimation();

            // Recycle all children for reuse
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();

            // Preserve cell still selected
            scrollToPosition(_currentCell);
            addDisplayedCells();
        };

        // Invalidation only empties the pager. Cells are rebuilt later, for example by onLayout
        // when no children are left.
        public void onInvalidated() {
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();
        };
    };

    protected float _cellsRatio = 1f;
    protected int _cellSpacing = 0;
    protected boolean _enableSnap = true;
    /**
     * This copies the snap flag once at field setup. After that, enableSnap and enableCentering
     * change independently.
     */
    protected boolean _enableCentering = _enableSnap;
    protected boolean _enableSimpleSwipe = false;
    protected boolean _disableOverscrollOnOrientationAxis = false;
    protected boolean _disableOverscrollOnOtherAxis = true;
    protected int _minVelocityForSwipe = DEFAULT_MIN_VELOCITY_FOR_SWIPE;

    protected OnScrollChangeListener _scrollListener;
    protected OnCellChangeListener _listener;

    // Cell management
    protected int _currentCell = 0;
    protected int _cellOnDown = 0;

    // First and last cell displayed
    protected int _firstCell = 0;
    protected int _lastCell = 0;

    // Number of displayed cells on each side of the current one
    protected int _sideCellCount = 0;

    // State
    protected boolean _scrolling = false;
    protected boolean _snapping = false;
    protected int _velocity = DEFAULT_VELOCITY;

    protected LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;

    // Orientation
    protected Orientation _orientation = Orientation.HORIZONTAL;

    // Scroller, recycler and collection of views
    protected OverScroller _scroller;
    protected RecycleBin _recycleBin;
    protected SparseArray<View> _displayedViews = new SparseArray<View>();

    // Velocity tracking and user touch positions
    protected VelocityTracker _velocityTracker = null;
    protected Point _lastScrollMove = new Point();
    protected Point _lastDown = new Point();

    // Bounds of the scrolling
    protected int _measuredCellSize;
    protected int _cachedScrollMinX;
    protected int _cachedScrollMaxX;
    protected int _cachedScrollMinY;
    protected int _cachedScrollMaxY;

    //Scroller callback
    protected Runnable _currentSmoothScrollCallback = null;

    /**
     * This is a FIFO of detached cell views. It can be passed in through the constructor, so
     * several pagers can share one bin.
     */
    public static class RecycleBin {
        protected Queue<View> _recyclable = new LinkedList<View>();

        public void offer(View view) {
            _recyclable.offer(view);
        }

        public View poll() {
            return _recyclable.poll();
        }
    }

    public DirectionalPager(Context context) {
        this(context, new RecycleBin());
    }

    public DirectionalPager(Context context, RecycleBin recyclerBin) {
        super(context);
        _scroller = new OverScroller(context);
        _recycleBin = recyclerBin;

        // Below API 20 the scrollbars are set up from the pager's styled attributes. The attribute
        // array is recycled right after use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            TypedArray pagerAttrs = context.obtainStyledAttributes(R.styleable.DirectionalPager);
            initializeScrollbars(pagerAttrs);
            pagerAttrs.recycle();
        }

        // ViewGroups skip drawing by default, and this pager needs drawing so its scrollbars can
        // show.
        setWillNotDraw(false);
    }

    @Override
    public int getSelectedItemPosition() {
        return _currentCell;
    }

    @Override
    public ListAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is rejected because the observer and cell building depend on it.
        if (adapter == null)
            throw new IllegalArgumentException();

        // Remove all children in case we already had an adapter set
        if (_adapter != null) {
            // The old adapter's observer is removed first so its changes no longer reach this
            // pager.
            _adapter.unregisterDataSetObserver(_observer);
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();
        }

        _adapter = adapter;
        _adapter.registerDataSetObserver(_observer);

        // Recompute cell dimensions and cached scrollMin/Max
        // Then relayout DirectionalPager
        computeCellSizeAndScrollBounds();
        requestLayoutIfNeeded();
    }

    @Override
    public View getSelectedView() {
        // This is null when the current cell is not in the displayed window.
        return _displayedViews.get(_currentCell);
    }

    @Override
    public void setSelection(int position) {
        // Abort any current scroll/snap in progress
        _scroller.abortAnimation();

        // Remove all children for recycling
        recycleDisplayedCells();
        removeAllViewsInLayout();
        _displayedViews.clear();

        // Set new current cell and scroll to it
        _currentCell = position;
        scrollToPosition(position);

        addDisplayedCells();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the scroller runs, the view follows it and keeps invalidating so this method is
        // called again each frame.
        if (_scroller.computeScrollOffset()) {
            // Always try to scroll at the Scroller position
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());

            // And always continue invalidating until there's no more scrolling
            postInvalidate();
        } else if (!_scrolling && !_snapping) {
            // When not scrolling and not snapping, resnap
            snap();
        } else if (_snapping) {
            // We're finished snapping
            _snapping = false;
            // Selection is reported only once a snap or smooth scroll has ended, never during a
            // drag.
            dispatchCellSelected();

            // The callback runs once and is cleared, which lets smoothScrollToWithCallback accept
            // a new one.
            if (_currentSmoothScrollCallback != null) {
                _currentSmoothScrollCallback.run();
                _currentSmoothScrollCallback = null;
            }
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int old_x, int old_y) {
        // Find the cell that should be selected
        int newCurrentCell = getPositionFromCurrentScrollOffset();

        if (newCurrentCell == -1) {
            // newCurrentCell == -1 means this happened before computing the bounds, we can safely stop the current process and snap
            snap();
        } else if (newCurrentCell != _currentCell) {
            // Scrolled outside of range, let's recycle all cells on the other side
            int lowerBound = Math.max(0, newCurrentCell - _sideCellCount);
            int upperBound = Math.min(_adapter.getCount(), newCurrentCell + _sideCellCount + 1);

            if (newCurrentCell > _currentCell) {
                // When recycleCell removes the first displayed cell, it advances _firstCell
                // itself.
                for (int i = _firstCell; i < lowerBound; i++) {
                    recycleCell(i);
                }
            } else if (newCurrentCell < _currentCell) {
                // The loop goes downward because recycleCell only lowers _lastCell when the
                // removed index equals it.
                for (int i = _lastCell; i >= upperBound; i--) {
                    recycleCell(i);
                }
            }

            // And commit this new current cell
            _currentCell = newCurrentCell;
            dispatchCellCentered();

            // New cells are added after the commit so the window is centered on the new current
            // cell.
            addDisplayedCells();
        }

        if (_scrollListener != null) {
            _scrollListener.onScrollChanged(_currentCell, getScroll(), this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tracker is obtained on every attach and released on detach, so it is only usable while
        // attached.
        _velocityTracker = VelocityTracker.obtain();
        if (_adapter != null)
            addDisplayedCells();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _velocityTracker.recycle();
        recycleDisplayedCells();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean eventHandled = false;

        switch (e.getAction()) {
        // Touch start
        case MotionEvent.ACTION_DOWN:
            // Always abort any scroll/snap in progress
            _scroller.forceFinished(true);

            // Update last down and last move point
            _lastDown.set((int) e.getX(), (int) e.getY());
            _lastScrollMove.set((int) e.getX(), (int) e.getY());

            // Save on which cell we the screen was touched
            _cellOnDown = _currentCell;

            // Touch always starts a scrolling operation
            _scrolling = true;

            // We did handle it
            eventHandled = true;
            break;

        // Touch ended
        case MotionEvent.ACTION_UP:

            // If the finger never moved, we just snap (no velocity).
            if (_lastDown.equals(_lastScrollMove)) {
                snap();
            }
            // Users scrolled in the DirectionalPager and let go
            else {
                // Compute and get current velocity
                _velocityTracker.computeCurrentVelocity(_velocity);
                _scrolling = false;
                int vx = (int) _velocityTracker.getXVelocity();
                int vy = (int) _velocityTracker.getYVelocity();

                // Allow parent touch interception again
                getParent().requestDisallowInterceptTouchEvent(false);

                // Compute current overscroll
                int overscrollWidth = 0;
                int overscrollHeight = 0;
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                if (_orientation == Orientation.HORIZONTAL) {
                    // Compute within current orientation axis
                    if (!_disableOverscrollOnOrientationAxis) {
                        if (scrollX < _cachedScrollMinX) {
                            overscrollWidth = Math.abs(scrollX);
                        } else if (scrollX > _cachedScrollMaxX) {
                            overscrollWidth = Math.abs(scrollX) - _cachedScrollMaxX;
                        }
                    }

                    // Compute within the other axis
                    if (!_disableOverscrollOnOtherAxis) {
                        overscrollHeight = Math.abs(scrollY);
                    }
                } else if (_orientation == Orientation.VERTICAL) {
                    // Compute within current orientation axis
                    if (!_disableOverscrollOnOrientationAxis) {
                        if (scrollY < _cachedScrollMinY) {
                            overscrollHeight = Math.abs(scrollY);
                        } else if (scrollY > _cachedScrollMaxY) {
                            overscrollHeight = Math.abs(scrollY) - _cachedScrollMaxY;
                        }
                    }

                    // Compute within the other axis
                    if (!_disableOverscrollOnOtherAxis) {
                        overscrollWidth = Math.abs(scrollX);
                    }
                }

                // Simple Swipe (move by at most one cell)
                if (_enableSimpleSwipe) {
                    // The swipe rule applies only when the drag itself has not already moved the
                    // current cell.
                    if (_cellOnDown == _currentCell) {
                        if (_orientation == Orientation.HORIZONTAL) {
                            // A positive velocity means the finger moved right or down, which
                            // brings earlier cells into view, so the index goes back by one. The
                            // index is clamped to [0, count - 1].
                            if (vx > _minVelocityForSwipe) {
                                _currentCell = Math.max(0, _currentCell - 1);
                            } else if (vx < -_minVelocityForSwipe) {
                                _currentCell = Math.min(_adapter.getCount() - 1, _currentCell + 1);
                            }
                        } else if (_orientation == Orientation.VERTICAL) {
                            if (vy > _minVelocityForSwipe) {
                                _currentCell = Math.max(0, _currentCell - 1);
                            } else if (vy < -_minVelocityForSwipe) {
                                _currentCell = Math.min(_adapter.getCount() - 1, _currentCell + 1);
                            }
                        }
                    }

                    // We snap anyway
                    snap();
                    eventHandled = true;
                }
                // Scrolling in between the bounds
                else if (scrollX >= _cachedScrollMinX && scrollX <= _cachedScrollMaxX && scrollY >= _cachedScrollMinY && scrollY <= _cachedScrollMaxY) {
                    // Abort any scroll in progress before flinging
                    _scroller.forceFinished(true);

                    // Start fling.
                    _scroller.fling(scrollX, scrollY, // start X and start Y
                            -vx, -vy, // velocityX and velocityY
                            _cachedScrollMinX, _cachedScrollMaxX, // minX and maxX
                            _cachedScrollMinY, _cachedScrollMaxY, // minY and maxY
                            overscrollWidth, overscrollHeight); // overscrollX and overscrollY

                    // Continue invalidating the view until it stops flinging
                    postInvalidate();
                    eventHandled = true;
                }
                // Scrolling outside of bounds, let's snap to bounds.
                else {
                    snap();

                    eventHandled = true;
                }
            }
            break;

        // Touch moving
        case MotionEvent.ACTION_MOVE:
            // Don't accept events when snapping.
            if (_snapping)
                break;

            // Moving the finger left or up gives a positive scroll delta.
            int scrollX = (int) (_lastScrollMove.x - e.getX());
            int scrollY = (int) (_lastScrollMove.y - e.getY());

            // Disallow parent touch interception when scrolling along the orientation axis
            // (Scrolling happens so much that children are otherwise likely to steal events)
            if ((_orientation == Orientation.HORIZONTAL && scrollX > scrollY) || (_orientation == Orientation.VERTICAL && scrollY > scrollX))
                getParent().requestDisallowInterceptTouchEvent(true);

            // Add movement to velocity tracker
            _velocityTracker.addMovement(e);

            // Unclamped scrolling is allowed only when both axes permit overscroll and simple
            // swipe is off. Every other mix goes through the clamping below.
            if (!_disableOverscrollOnOrientationAxis && !_disableOverscrollOnOtherAxis && !_enableSimpleSwipe) // Overscroll on both axes + no simple swipe
            {
                // Scroll DirectionalPager
                scrollBy(scrollX, scrollY);
            } else {
                // Otherwise, we need to stay within bounds if overscroll is not enabled on the corresponding axis.
                int actualScrollX = getScrollX() + scrollX;
                int actualScrollY = getScrollY() + scrollY;

                // Disable overscroll on orientation axis
                if (_disableOverscrollOnOrientationAxis) {
                    if (_orientation == Orientation.HORIZONTAL) {
                        actualScrollX = Math.max(_cachedScrollMinX, actualScrollX);
                        actualScrollX = Math.min(_cachedScrollMaxX, actualScrollX);
                    } else {
                        actualScrollY = Math.max(_cachedScrollMinY, actualScrollY);
                        actualScrollY = Math.min(_cachedScrollMaxY, actualScrollY);
                    }
                }
                // Allow some overscroll on orientation axis (change scrolling by factor 1/5)
                else {
                    // Resistance applies only when the view is already past a bound and moving
                    // further out. For example, a 50 px finger move then scrolls 10 px.
                    if ((getScrollX() < _cachedScrollMinX && scrollX < 0) || (getScrollX() > _cachedScrollMaxX && scrollX > 0))
                        actualScrollX = getScrollX() + scrollX / 5;
                    if ((getScrollY() < _cachedScrollMinY && scrollY < 0) || (getScrollY() > _cachedScrollMaxY && scrollY > 0))
                        actualScrollY = getScrollY() + scrollY / 5;
                }

                // Disable overscroll on the other axis
                if (_disableOverscrollOnOtherAxis) {
                    if (_orientation == Orientation.HORIZONTAL) {
                        actualScrollY = Math.min(_cachedScrollMaxY, actualScrollY);
                        actualScrollY = Math.max(_cachedScrollMinY, actualScrollY);
                    } else {
                        actualScrollX = Math.min(_cachedScrollMaxX, actualScrollX);
                        actualScrollX = Math.max(_cachedScrollMinX, actualScrollX);
                    }
                }
                // Allow some overscroll on other axis (change scrolling by factor 1/5)
                else {
                    // On the other axis, every move is damped while out of bounds, including moves
                    // back toward the bounds.
                    if (getScrollX() < _cachedScrollMinX || getScrollX() > _cachedScrollMaxX)
                        actualScrollX = getScrollX() + scrollX / 5;
                    if (getScrollY() < _cachedScrollMinY || getScrollY() > _cachedScrollMaxY)
                        actualScrollY = getScrollY() + scrollY / 5;
                }

                // Enforce simple swipe
                if (_enableSimpleSwipe) {
                    if (_orientation == Orientation.HORIZONTAL) {
                        // The drag is limited to one cell size either side of the cell touched on
                        // down. For example, if the touch started on cell 2 at offset 1540 with
                        // 800 px cells, the range is 740 to 2340. Spacing is not included in the
                        // limit.
                        actualScrollX = Math.min(getScrollOffsetFromPosition(_cellOnDown) + _measuredCellSize, actualScrollX);
                        actualScrollX = Math.max(getScrollOffsetFromPosition(_cellOnDown) - _measuredCellSize, actualScrollX);
                    } else if (_orientation == Orientation.VERTICAL) {
                        actualScrollY = Math.min(getScrollOffsetFromPosition(_cellOnDown) + _measuredCellSize, actualScrollY);
                        actualScrollY = Math.max(getScrollOffsetFromPosition(_cellOnDown) - _measuredCellSize, actualScrollY);
                    }
                }

                // Unlike scrollBy, scrollTo applies the clamped absolute position. Both still
                // trigger onScrollChanged.
                scrollTo(actualScrollX, actualScrollY);
            }

            awakenScrollBars();

            // Update last move
            _lastScrollMove.set((int) e.getX(), (int) e.getY());
            eventHandled = true;
            break;

        // Touch cancelled
        case MotionEvent.ACTION_CANCEL:
            // Clear velocity tracking
            _velocityTracker.clear();

            // Always abort any scroll/snap in progress
            _scroller.forceFinished(true);

            // Never let this touch hang, we snap right away
            snap();

            // Allow parent interception of events again
            getParent().requestDisallowInterceptTouchEvent(false);

            // We did handle it
            eventHandled = true;
            break;
        }

        return eventHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean eventHandled = super.onInterceptTouchEvent(e);

        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // If the scroller is finished, scrolling starts now.
            if (_scroller.isFinished()) {
                onTouchEvent(e);
                return eventHandled;
            }
            // Else, we're already scrolling, we're intercepting the event.
            else {
                // If an animation is running, the pager takes the touch so children do not react
                // to a touch that only stops the scroll.
                return true;
            }
        case MotionEvent.ACTION_UP:
            return eventHandled;
        case MotionEvent.ACTION_CANCEL:
            return eventHandled;
        case MotionEvent.ACTION_MOVE:
            View childAtPosition = getViewAt((int) e.getX(), (int) e.getY());

            // When no displayed cell is under the finger, the move always goes to the pager.
            if (childAtPosition == null)
                return true;

            // _lastScrollMove was set on down by the onTouchEvent call above, so this delta is
            // measured from the touch start.
            int deltaScrollX = Math.abs(_lastScrollMove.x - (int) e.getX());
            int deltaScrollY = Math.abs(_lastScrollMove.y - (int) e.getY());

            // The pager intercepts only after more than 5 px of movement, and only when that
            // movement is mostly along the orientation axis. Smaller moves and cross-axis moves
            // stay with the children.
            boolean isHorizontalScroll = deltaScrollX > 5 && deltaScrollX > deltaScrollY && _orientation == Orientation.HORIZONTAL;
            boolean isVerticalScroll = deltaScrollY > 5 && deltaScrollY > deltaScrollX && _orientation == Orientation.VERTICAL;

            if (isHorizontalScroll || isVerticalScroll) {
                return true;
            }

            return false;
        }

        return eventHandled;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        computeCellSizeAndScrollBounds();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // If size changed, recompute scroll bounds and just snap
        if (changed) {
            computeCellSizeAndScrollBounds();
        }

        // If we have an adapter but no children, that means we haven't laid out yet
        if (_adapter != null && getChildCount() == 0) {
            addDisplayedCells();
        }

        // Every displayed cell is positioned again because cell size or bounds may have changed.
        for (int i = 0; i < _displayedViews.size(); i++) {
            layoutCell(_displayedViews.valueAt(i), _displayedViews.keyAt(i));
        }

        // Snap back to bounds
        if (changed)
            snap();
    };

    @Override
    protected int computeHorizontalScrollOffset() {
        // The offset is measured from the minimum bound, so the scrollbar thumb starts at zero
        // even when min is negative.
        return getScrollX() - _cachedScrollMinX;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range is the scrollable span plus one viewport, matching how the view system relates
        // range to extent.
        return _cachedScrollMaxX - _cachedScrollMinX + getWidth();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY() - _cachedScrollMinY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return _cachedScrollMaxY - _cachedScrollMinY + getHeight();
    }

    public int getMeasuredCellSize() {
        return _measuredCellSize;
    }

    // ========================================= //
    // Public methods
    // ========================================= //

    public void setOrientation(Orientation newOrientation, boolean scrollbars) {
        _orientation = newOrientation;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // Configure scrollbars.
            setHorizontalScrollBarEnabled(scrollbars && _orientation == Orientation.HORIZONTAL);
            setVerticalScrollBarEnabled(scrollbars && _orientation == Orientation.VERTICAL);
        }

        // Invalidate layout if there are children
        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayoutIfNeeded();
        }
    }

    public void setCellRatio(float cellRatio) {
        _cellsRatio = cellRatio;

        // Invalidate layout if there are children
        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayoutIfNeeded();
        }
    }

    public void setCellSpacing(int cellSpacing) {
        _cellSpacing = cellSpacing;

        // Invalidate layout if there are children
        if (getChildCount() != 0) {
            computeCellSizeAndScrollBounds();
            requestLayoutIfNeeded();
        }
    }

    public void enableSnap(boolean enableSnap) {
        _enableSnap = enableSnap;
    }

    public void enableCentering(boolean enableCentering) {
        _enableCentering = enableCentering;
    }

    public void enableOverscroll(boolean orientationAxis, boolean otherAxis) {
        _disableOverscrollOnOrientationAxis = !orientationAxis;
        _disableOverscrollOnOtherAxis = !otherAxis;
    }

    public void enableSimpleSwipe(boolean enableSimpleSwipe) {
        _enableSimpleSwipe = enableSimpleSwipe;
    }

    public void setMinimumVelocityForSwipe(int minimumVelocityForSwipe) {
        _minVelocityForSwipe = minimumVelocityForSwipe;
    }

    public void setOnCellChangeListener(OnCellChangeListener listener) {
        this._listener = listener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this._scrollListener = listener;
    }

    // ========================================= //
    // Public Scroll methods
    // ========================================= //

    public void scrollTo(int scrollOffset) {
        if (_orientation == Orientation.HORIZONTAL) {
            // The other axis stays at its minimum bound, which compute sets to 0.
            scrollTo(scrollOffset, _cachedScrollMinY);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollTo(_cachedScrollMinX, scrollOffset);
        }
    }

    public void scrollBy(int scrollByOffset) {
        if (_orientation == Orientation.HORIZONTAL) {
            scrollBy(scrollByOffset, 0);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollBy(0, scrollByOffset);
        }
    }

    public void smoothScrollByOffset(int dx, int duration) {
        int target_x = getScrollX();
        int target_y = getScrollY();

        if (_orientation == Orientation.HORIZONTAL) {
            // The axis delta is taken from dx. The cross-axis delta returns that axis to 0.
            target_y = 0 - target_y;
            target_x = dx;
        } else if (_orientation == Orientation.VERTICAL) {
            target_x = 0 - target_x;
            target_y = dx;
        } else {
            target_x = 0;
            target_y = 0;
        }

        if (target_x != 0 || target_y != 0) {
            // Marking this as a snap makes computeScroll report the selection and run any callback
            // when it ends. With a zero delta nothing starts and the flag stays false.
            _snapping = true;

            _scroller.startScroll(getScrollX(), getScrollY(), target_x, target_y, duration);
            postInvalidate();
        }
    }

    public void smoothScrollByOffset(int offset) {
        smoothScrollByOffset(offset, ANIMS_DEF_DURATION);
    }

    public void smoothScrollTo(int scrollValue, int duration) {
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        if (_orientation == Orientation.HORIZONTAL) {
            smoothScrollByOffset(scrollValue - scrollX, duration);
        } else if (_orientation == Orientation.VERTICAL) {
            smoothScrollByOffset(scrollValue - scrollY, duration);
        }
    }

    public void smoothScrollTo(int scrollValue) {
        smoothScrollTo(scrollValue, ANIMS_DEF_DURATION);
    }

    public void smoothScrollToPosition(int position, int duration) {
        smoothScrollTo(getScrollOffsetFromPosition(position), duration);
    }

    public void smoothScrollToPosition(int position) {
        smoothScrollToPosition(position, ANIMS_DEF_DURATION);
    }

    protected void smoothScrollToWithCallback(int position, int duration, Runnable callback) {
        // A request made while another callback is pending is dropped, and its callback is never
        // run.
        if (_currentSmoothScrollCallback == null) {
            // If the pager is already at the target, the callback runs synchronously and nothing
            // is animated.
            if (getScroll() != getScrollOffsetFromPosition(position)) {
                _currentSmoothScrollCallback = callback;
                smoothScrollToPosition(position, duration);
            } else {
                callback.run();
            }
        }
    }

    protected void smoothScrollToWithCallback(int position, Runnable callback) {
        smoothScrollToWithCallback(position, ANIMS_DEF_DURATION, callback);
    }

    @Override
    public void setLayoutDirectionCompat(LayoutDirectionCompat.Directions direction) {
        _layoutDirection = LayoutDirectionCompat.resolveLayoutDirection(this, direction);
    }

    @Override
    public LayoutDirectionCompat.Directions getLayoutDirectionCompat() {
        return _layoutDirection;
    }

    public boolean isLayoutRtlCompat() {
        return _orientation == Orientation.HORIZONTAL && getLayoutDirectionCompat() == LayoutDirectionCompat.Directions.RTL;
    }

    public void setVelocity(int velocity) {
        this._velocity = velocity;
    }

    // ========================================= //
    // Utilities
    // ========================================= //

    protected void smoothScrollToScrollBounds() {
        int target_x = getScrollX();
        int target_y = getScrollY();

        // Ensure the final position is within the bounds
        target_x = Math.max(_cachedScrollMinX, target_x);
        target_y = Math.max(_cachedScrollMinY, target_y);

        target_x = Math.min(_cachedScrollMaxX, target_x);
        target_y = Math.min(_cachedScrollMaxY, target_y);

        // Find how many pixels to scroll and start scrolling
        int delta_x = target_x - getScrollX();
        int delta_y = target_y - getScrollY();

        if (delta_x != 0 || delta_y != 0) {
            _snapping = true;

            _scroller.startScroll(getScrollX(), getScrollY(), // startX & startY
                    delta_x, delta_y, // dx & dy
                    ANIMS_DEF_DURATION); // duration
            postInvalidate();
        }
    }

    protected void snap() {
        // With snapping on, the pager settles on the current cell. With snapping off, it only
        // comes back inside the bounds.
        if (_enableSnap)
            smoothScrollToPosition(_currentCell);
        else
            smoothScrollToScrollBounds();
    }

    // Get the child at the given screen coordinates.
    // May return null if no child was found.
    protected View getViewAt(int x, int y) {
        // The touch coordinate on the axis is added to the scroll, which turns a view-relative
        // point into a content offset.
        int positionAtXY = getPositionFromScrollOffset(getScroll() + (_orientation == Orientation.HORIZONTAL ? x : y));

        if (positionAtXY == -1) // Cell not found
            return null;

        // This is null when the cell under the point is not currently displayed.
        return _displayedViews.get(positionAtXY);
    }

    public void scrollToPosition(int position) {
        if (_orientation == Orientation.HORIZONTAL) {
            // The other axis is held at its minimum bound.
            scrollTo(getScrollOffsetFromPosition(position), _cachedScrollMinY);
        } else if (_orientation == Orientation.VERTICAL) {
            scrollTo(_cachedScrollMinX, getScrollOffsetFromPosition(position));
        }
    }

    protected void computeCellSizeAndScrollBounds() {
        // First, compute the size of cells
        _measuredCellSize = (int) (getOrientationAxisMeasuredSizeWithoutPadding() * _cellsRatio);
        // A 0.5 ratio gives 3 side cells and a 1.0 ratio gives 2, so partly visible neighbours are
        // already built before they scroll in.
        _sideCellCount = (int) ((1 / _cellsRatio) + 1); // Let's say we'll never have more than 1/ratio + 1 side cells

        // Anything to compute ?
        if (_adapter != null && _measuredCellSize != 0) {
            int pageCount = _adapter.getCount();

            int firstOffset = getScrollOffsetFromPosition(0);
            int lastOffset = getScrollOffsetFromPosition(pageCount - 1);

            // We're only locking scrolling to bounds if we have enough room to not let the user scroll to the left of the first and
            // last views. (When having only 2 cells that fit the view for instance)
            int enoughRoomToLockInBounds = 0;

            if (!_enableCentering) // In the case of no centering, only the last cell is an issue for scrolling bounds
            {
                // Without centering, if the cells are longer than the viewport, the upper bound is
                // pulled back by the unused space. The last cell then ends at the far edge instead
                // of starting at the near edge. For example, with 5 cells, an 820 px step, 800 px
                // cells and a 1000 px viewport: lastOffset is 3280, the pull-back is 200, and the
                // max is 3080.
                int lastCellRightEdge = Math.abs(lastOffset - firstOffset) + _measuredCellSize;

                if (lastCellRightEdge >= getOrientationAxisMeasuredSize())
                    enoughRoomToLockInBounds = getOrientationAxisMeasuredSizeWithoutPadding() - _measuredCellSize;
            }

            // HAXXX: Force bounds to stay within the first and last cell unless they're centered.
            // Else, first/last cell will be centered and it'll look terrible
            int min = Math.min(firstOffset, lastOffset - enoughRoomToLockInBounds);
            int max = Math.max(firstOffset, lastOffset - enoughRoomToLockInBounds);

            if (_orientation == Orientation.HORIZONTAL) {
                _cachedScrollMinX = min;
                _cachedScrollMaxX = max;
                // Only the orientation axis scrolls. The other axis bounds are pinned to 0, and
                // layoutCell places cells relative to this min.
                _cachedScrollMinY = 0;
                _cachedScrollMaxY = 0;
            } else if (_orientation == Orientation.VERTICAL) {
                _cachedScrollMinX = 0;
                _cachedScrollMaxX = 0;
                _cachedScrollMinY = min;
                _cachedScrollMaxY = max;
            }
        }
    }

    protected int getScroll() {
        int addScroll = 0;
        if (_layoutDirection == LayoutDirectionCompat.Directions.RTL)
            addScroll = getWidth();

        // The width is added only for horizontal RTL. In vertical mode the result is always
        // getScrollY().
        return _orientation == Orientation.HORIZONTAL ? addScroll + getScrollX() : getScrollY();
    }

    public int getMeasuredMinimumScroll() {
        return _orientation == Orientation.HORIZONTAL ? _cachedScrollMinX : _cachedScrollMinY;
    }

    protected int getOrientationAxisMeasuredSize() {
        return _orientation == Orientation.HORIZONTAL ? getMeasuredWidth() : getMeasuredHeight();
    }

    protected int getOtherAxisMeasuredSize() {
        return _orientation == Orientation.VERTICAL ? getMeasuredWidth() : getMeasuredHeight();
    }

    protected int getOrientationAxisMeasuredSizeWithoutPadding() {
        return _orientation == Orientation.HORIZONTAL ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight() : getMeasuredHeight()
                - getPaddingTop() - getPaddingBottom();
    }

    protected int getOtherAxisMeasuredSizeWithoutPadding() {
        return _orientation == Orientation.VERTICAL ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight() : getMeasuredHeight()
                - getPaddingTop() - getPaddingBottom();
    }

    protected int getOrientationAxisPaddingStart() {
        return isLayoutRtlCompat() ? (_orientation == Orientation.HORIZONTAL ? getPaddingRight() : getPaddingBottom())
                : (_orientation == Orientation.HORIZONTAL ? getPaddingLeft() : getPaddingTop());
    }

    protected int getOrientationAxisPaddingEnd() {
        return isLayoutRtlCompat() ? (_orientation == Orientation.HORIZONTAL ? getPaddingLeft() : getPaddingTop()) : (_orientation == Orientation.HORIZONTAL ? getPaddingRight() : getPaddingBottom());
    }

    protected int getOtherAxisPaddingStart() {
        return _orientation == Orientation.VERTICAL ? getPaddingLeft() : getPaddingTop();
    }

    protected int getOtherAxisPaddingEnd() {
        return _orientation == Orientation.VERTICAL ? getPaddingRight() : getPaddingBottom();
    }

    // =============================================== //
    //
    // Main logic here
    //
    // =============================================== //

    public int getPositionFromScrollOffset(int scrollOffset) {
        int resultPosition = -1;
        // A zero step would divide by zero, so -1 is kept instead. In LTR, onScrollChanged reads
        // -1 as "bounds not computed yet".
        if ((_measuredCellSize + _cellSpacing) == 0) {
            Log.e("DirectionalPager", "getPositionFromScrollOffset called without being measured, or ratio at zero, something's wrong.");
        } else {
            int measuredSize = getOrientationAxisMeasuredSizeWithoutPadding();
            int offset = isLayoutRtlCompat() ? -measuredSize / 2 : measuredSize / 2;
            // Adding half the visible size picks the cell that covers the middle of the viewport,
            // not the one at its leading edge. For example, with a 1000 px viewport, 800 px cells
            // and 20 px spacing (step 820), cell 2 starts at offset 1540, and (1540 + 500) / 820 =
            // 2. Integer division truncates toward zero, so anything from -819 to 0 also gives
            // cell 0.
            int cellIndex = Math.max(0, (scrollOffset + offset) / (_measuredCellSize + _cellSpacing));

            // Is this cell too far ahead, let's just set it to the last cell (happens near the end of the range).
            resultPosition = Math.min(_adapter.getCount() - 1, cellIndex);
        }

        // RTL counts cells from the far end: with 5 cells, index 0 maps to position 4.
        return (isLayoutRtlCompat()) ? (_adapter.getCount() - 1) - resultPosition : resultPosition;
    }

    protected int getPositionFromCurrentScrollOffset() {
        return getPositionFromScrollOffset(getScroll());
    }

    // Return the absolute scroll offset for the beginning of a cell (measured from the virtual start of the pager, not the visual
    // start).
    public int getScrollOffsetFromPosition(int position) {
        // This is the leading edge of the cell along the axis, before centering. With an 820 px
        // step, position 3 starts at 2460.
        int offset = position * (_measuredCellSize + _cellSpacing);

        int centering = 0;
        if (_enableCentering)
            centering = (getOrientationAxisMeasuredSizeWithoutPadding() - _measuredCellSize) / 2;

        // Flip in RTL
        if (isLayoutRtlCompat())
            offset = ((_measuredCellSize + _cellSpacing) * getAdapter().getCount()) - offset - centering;
        else
            offset = offset - centering;

        return offset;
    }

    protected View getViewFromAdapter(int position) {
        View viewFromBin = _recycleBin.poll();
        View viewFromAdapter = _adapter.getView(position, viewFromBin, this);

        // Layout view
        layoutCell(viewFromAdapter, position);
        return viewFromAdapter;
    }

    protected void layoutCell(View cell, int cellIndex) {
        // This is the same step as getScrollOffsetFromPosition, shifted by the leading padding and
        // without centering. For example, cell 3 with an 820 px step and 10 px padding starts at
        // 2470.
        int beginOffset = (_measuredCellSize + _cellSpacing) * cellIndex;
        int endOffset = beginOffset;

        int otherAxisMeasuredSize = getOtherAxisMeasuredSizeWithoutPadding();
        beginOffset = beginOffset + getOrientationAxisPaddingStart();
        // In RTL the position is mirrored from the total content length.
        if (isLayoutRtlCompat())
            beginOffset = ((_measuredCellSize + _cellSpacing) * getAdapter().getCount()) - beginOffset;
        endOffset = beginOffset + _measuredCellSize;

        if (_orientation == Orientation.HORIZONTAL) {
            // Cells are measured EXACTLY, so their own layout params never change their size.
            cell.measure(MeasureSpec.makeMeasureSpec(_measuredCellSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(otherAxisMeasuredSize, MeasureSpec.EXACTLY));
            cell.layout(beginOffset, _cachedScrollMinY + getOtherAxisPaddingStart(), endOffset, _cachedScrollMinY + getMeasuredHeight()
                    - getOtherAxisPaddingEnd());
        } else if (_orientation == Orientation.VERTICAL) {
            cell.measure(MeasureSpec.makeMeasureSpec(otherAxisMeasuredSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_measuredCellSize, MeasureSpec.EXACTLY));
            cell.layout(_cachedScrollMinX + getOtherAxisPaddingStart(), beginOffset, _cachedScrollMinX + getMeasuredWidth()
                    - getOtherAxisPaddingEnd(), endOffset);
        }
    }

    protected void recycleCell(int cellIndex) {
        View child = _displayedViews.get(cellIndex);
        if (child != null) {
            // _firstCell and _lastCell shrink only when an edge cell is removed. Removing an inner
            // cell leaves them unchanged.
            if (cellIndex == _firstCell)
                _firstCell++;
            if (cellIndex == _lastCell)
                _lastCell--;

            removeViewInLayout(child);

            // Recycle child
            _recycleBin.offer(child);
            _displayedViews.remove(cellIndex);
        }
    }

    protected void addCell(int cellIndex) {
        // If the cell doesn't exist, measure it, add it to the collection and layout it
        if (_displayedViews.indexOfKey(cellIndex) < 0) {
            _firstCell = Math.min(cellIndex, _firstCell);
            _lastCell = Math.max(cellIndex, _lastCell);

            View cell = getViewFromAdapter(cellIndex);
            ViewGroup.LayoutParams layoutParams = cell.getLayoutParams();

            // Adapter views may come without layout params, and addViewInLayout needs some params.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            addViewInLayout(cell, 0, layoutParams);
            _displayedViews.put(cellIndex, cell);
        }
    }

    protected void recycleDisplayedCells() {
        // Iterate backwards, recycleCell removes entries from _displayedViews
        for (int i = _displayedViews.size() - 1; i >= 0; i--) {
            recycleCell(_displayedViews.keyAt(i));
        }
    }

    protected void addDisplayedCells() {
        // Add visible cells as children in addition to this layout
        int lowerBound = Math.max(0, _currentCell - _sideCellCount);
        // The upper bound is exclusive. For example, current cell 5 with 2 side cells builds cells
        // 3 to 7.
        int upperBound = Math.min(_adapter.getCount(), _currentCell + _sideCellCount + 1);

        for (int i = lowerBound; i < upperBound; i++) {
            addCell(i);
        }
    }

    // Dispatch callbacks to listeners
    protected void dispatchCellCentered() {
        // Listeners are told about cell changes only when snapping is on.
        if (_listener != null && _enableSnap)
            _listener.onCellCentered(_currentCell, _displayedViews.get(_currentCell), this);
    }

    protected void dispatchCellSelected() {
        if (_listener != null && _enableSnap)
            _listener.onCellSelected(_currentCell, _displayedViews.get(_currentCell), this);
    };

    /**
     * Do a safe requestLayout()
     */
    protected void requestLayoutIfNeeded() {
        // isInLayout() exists only from API 18. Below that, only a pending request is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!isLayoutRequested())
                requestLayout();
        } else {
            if (!isLayoutRequested() && !isInLayout())
                requestLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public interface OnScrollChangeListener {

        void onScrollChanged(int currentCellPosition, int scroll, DirectionalPager pager);
    }

    public interface OnCellChangeListener {

        void onCellSelected(int position, View view, DirectionalPager directionalPager);

        void onCellCentered(int position, View view, DirectionalPager directionalPager);
    }

    private Paint _debugPaint = new Paint() {
        {
            setColor(Color.RED);
        }
    };
}
