/*
 * Drives scroll-mode paging from touch input. Each move is added to a per-axis running total and
 * scrolls the layout, clamped to its content. On release, the code picks the previous, next or
 * current screen from the fling velocity or the distance dragged. onTouchDown stops any running
 * scroll animation. onHorizontalMove and onVerticalMove feed each move to the layout's velocity
 * tracking and scroll it. onTouchUp chooses the target screen and snaps to it. deltaX/deltaY,
 * startX/startY and directionChanged carry one gesture's state between these calls and are cleared
 * only in reset, so a new gesture starts from zero only after reset.
 */
package com.ralvavan.dp.reader.widget.pager.scroll;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.GestureDirection;
import com.ralvavan.dp.reader.engine.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class ScrollTouchHandler extends PagerMode {

    /**
     * Accumulated signed displacement along X for the current gesture. A single opposite move can
     * bring it to zero but not past it, and onTouchUp compares it with half the width.
     */
    private int deltaX = 0;
    /**
     * First non-zero move value of the gesture; it stays 0 until such a move arrives, and its sign
     * is the reference for sameWay and directionChanged.
     */
    private int startX = 0;
    private int deltaY = 0;
    private int startY = 0;
    /**
     * True when the latest non-zero move points against the first one; onTouchUp uses it to cancel
     * a page change on a fast fling.
     */
    private boolean directionChanged = false;

    /**
     * Scroll state: 0 when idle, 1 while dragging.
     */
    protected int scrollState = 0;

    public ScrollTouchHandler(PagerLayout layout) {
        super(layout);

        // Switches off the layout's default touch event handling for this mode.
        layout.setActivatedDefaultTouchEvent(false);
    }

    @Override
    public AVEDocument.NavigationModeType getNavigationMode() {
        return AVEDocument.NavigationModeType.SCROLL;
    }

    @Override
    public ViewGroup getScrollContainer() {
        return this.pagerLayout;
    }

    @Override
    public void onTouchDown() {
        // Stops a running scroll animation when the finger goes down; scrollState becomes 1 only
        // if the scroller still reports unfinished after the abort.
        if (!pagerLayout.getScroller().isFinished()) {
            pagerLayout.getScroller().abortAnimation();
        }
        this.scrollState = pagerLayout.getScroller().isFinished() ? 0 : 1;
    }

    @Override
    public boolean onHorizontalMove(MotionEvent event, int newX) {
        // Feeds the event to the layout's velocity tracking, which onTouchUp reads back.
        this.pagerLayout.trackMotionEvent(event);

        if (startX == 0)
            startX = newX;

        if (newX != 0)
            this.scrollState = 1;

        boolean sameWay = false;
        int flatDeltaX = Math.abs(deltaX);
        int flatDeltaNewX = Math.abs(newX);
        int flatStartX = Math.abs(startX);

        // Zero counts as either direction, so a move arriving when deltaX is 0 is always added
        // unchanged.
        sameWay = ((deltaX <= 0 && newX <= 0) || (deltaX >= 0 && newX >= 0)) ? true : false;

        int incrX = newX;
        // Opposite signs here mean newX is non-zero, so the divisions below are defined. A move
        // smaller than the total shrinks it and keeps its sign: deltaX 50 and newX -20 give 30 and
        // a scroll of -20. Otherwise the scroll is cut to bring the total exactly to zero: deltaX
        // 10 and newX -30 give incrX -10 and deltaX 0.
        if (!sameWay) {
            if (flatDeltaX > flatDeltaNewX) {
                // Shrink the accumulated delta by the opposite move
                if (deltaX != 0) {
                    deltaX = (flatDeltaX - flatDeltaNewX) * (deltaX / flatDeltaX);
                }
            } else {
                // Compute new incrX
                incrX = (newX / flatDeltaNewX) * flatDeltaX;
                deltaX += incrX;
            }
        } else {
            incrX = newX;
            deltaX += incrX;
        }

        // Scrolls only while dragging, clamped to the content. In normal order scrollX stays
        // between 0 and the last child's right edge minus the width; in reversed order it stays
        // between the last child's left edge and 0. Example: scrollX 30 and incrX -50 scroll by
        // -30.
        if (this.scrollState == 1) {
            int currentScrX = this.pagerLayout.getScrollX();

            if (!this.pagerLayout.isReversed()) {
                if (incrX < 0) {
                    if (currentScrX > 0) {
                        // This local deltaX shadows the field, so the accumulated total is not
                        // changed by the clamping.
                        int deltaX = Math.max(-currentScrX, incrX);
                        this.pagerLayout.scrollBy(deltaX, 0);
                    }
                } else if (incrX > 0) {
                    View v = this.pagerLayout.getChildAt(this.pagerLayout.getChildCount() - 1);
                    // Room left before the last child's right edge reaches the layout's right
                    // side: right 3000, scrollX 1900 and width 1080 leave 20, so an incrX of 50
                    // scrolls only 20.
                    int maxDeltaX = v.getRight() - currentScrX - this.pagerLayout.getWidth();
                    if (maxDeltaX > 0) {
                        int deltaX = Math.min(maxDeltaX, incrX);
                        this.pagerLayout.scrollBy(deltaX, 0);
                    }
                }
            } else {
                if (incrX < 0) {
                    View v = this.pagerLayout.getChildAt(this.pagerLayout.getChildCount() - 1);

                    int maxDeltaX = v.getLeft() - currentScrX;
                    if (maxDeltaX < 0) {
                        int deltaX = Math.max(maxDeltaX, incrX);
                        this.pagerLayout.scrollBy(deltaX, 0);
                    }
                } else if (incrX > 0) {
                    if (currentScrX < 0) {
                        int deltaX = Math.min(-currentScrX, incrX);
                        this.pagerLayout.scrollBy(deltaX, 0);
                    }
                }
            }
        }

        flatDeltaX = Math.abs(deltaX);
        // True while the total is zero or has the first move's sign, false once it points the
        // other way.
        sameWay = (flatDeltaX != 0) ? ((startX / flatStartX) == (deltaX / flatDeltaX)) : true;

        // Only non-zero moves update directionChanged, comparing their sign with the first move's
        // sign.
        if (flatDeltaNewX != 0) {
            directionChanged = ((startX / flatStartX) == (newX / flatDeltaNewX)) ? false : true;
        }

        return sameWay;
    }

    @Override
    public boolean onVerticalMove(MotionEvent event, int newY) {
        // Mirrors onHorizontalMove on the Y axis, using scrollY, the layout height and the last
        // child's bottom or top edge.
        this.pagerLayout.trackMotionEvent(event);

        if (newY != 0)
            this.scrollState = 1;

        if (startY == 0)
            startY = newY;

        if (newY != 0)
            this.scrollState = 1;

        boolean sameWay = false;
        int flatDeltaY = Math.abs(deltaY);
        int flatDeltaNewY = Math.abs(newY);
        int flatStartY = Math.abs(startY);

        sameWay = ((deltaY <= 0 && newY <= 0) || (deltaY >= 0 && newY >= 0)) ? true : false;

        int incrY = newY;
        if (!sameWay) {
            if (flatDeltaY > flatDeltaNewY) {
                // Shrink the accumulated delta by the opposite move
                if (deltaY != 0) {
                    deltaY = (flatDeltaY - flatDeltaNewY) * (deltaY / flatDeltaY);
                }
            } else {
                // Compute new incrY
                incrY = (newY / flatDeltaNewY) * flatDeltaY;
                deltaY += incrY;
            }
        } else {
            incrY = newY;
            deltaY += incrY;
        }

        if (this.scrollState == 1) {
            int currentScrY = this.pagerLayout.getScrollY();

            if (!this.pagerLayout.isReversed()) {
                if (incrY < 0) {
                    if (currentScrY > 0) {
                        int deltaY = Math.max(-currentScrY, incrY);
                        this.pagerLayout.scrollBy(0, deltaY);
                    }

                } else if (incrY > 0) {
                    View v = this.pagerLayout.getChildAt(this.pagerLayout.getChildCount() - 1);

                    int maxDeltaY = v.getBottom() - currentScrY - this.pagerLayout.getHeight();
                    if (maxDeltaY > 0) {
                        int deltaY = Math.min(maxDeltaY, incrY);
                        this.pagerLayout.scrollBy(0, deltaY);
                    }

                }
            } else {
                if (incrY < 0) {
                    View v = this.pagerLayout.getChildAt(this.pagerLayout.getChildCount() - 1);

                    int maxDeltaY = v.getTop() - currentScrY;
                    if (maxDeltaY < 0) {
                        int deltaY = Math.max(maxDeltaY, incrY);
                        this.pagerLayout.scrollBy(0, deltaY);
                    }
                } else if (incrY > 0) {
                    if (currentScrY < 0) {
                        int deltaY = Math.min(-currentScrY, incrY);
                        this.pagerLayout.scrollBy(0, deltaY);
                    }
                }
            }
        }

        flatDeltaY = Math.abs(deltaY);
        sameWay = (flatDeltaY != 0) ? ((startY / flatStartY) == (deltaY / flatDeltaY)) : true;

        if (flatDeltaNewY != 0) {
            directionChanged = ((startY / flatStartY) == (newY / flatDeltaNewY)) ? false : true;
        }
        return sameWay;
    }

    @Override
    public void onTouchUp() {
        if (scrollState == 1) {
            // Velocity in pixels per second, capped by the layout's maximum velocity; 700 is the
            // fling threshold used below.
            VelocityTracker velocityTracker = this.pagerLayout.getVelocityTracker();
            velocityTracker.computeCurrentVelocity(1000, this.pagerLayout.getMaximumVelocity());
            int initialVelocityX = (int) velocityTracker.getXVelocity();
            int initialVelocityY = (int) velocityTracker.getYVelocity();
            int velocity = 700;

            int originalCallCurrScreen = this.pagerLayout.getCurrentScreen();
            int halfWidth = this.pagerLayout.getWidth() / 2;
            int halfHeight = this.pagerLayout.getHeight() / 2;

            // -1 means no page change: snap back to the current screen
            int currActiveIndex;
            // In normal order, a positive velocity or a negative total past half the size goes to
            // the previous screen (none from screen 0). A negative velocity or a positive total
            // past half goes to the next screen, unless already on the last child. Reversed order
            // swaps the signs. Example: width 1080, deltaX -600 and a slow release on screen 3
            // target screen 2.
            if (!this.pagerLayout.isReversed()) {
                if (this.pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    if ((initialVelocityX > velocity) || (deltaX < 0 && Math.abs(deltaX) > halfWidth)) {
                        currActiveIndex = (originalCallCurrScreen > 0) ? originalCallCurrScreen - 1 : -1;
                    } else if (((initialVelocityX < -velocity) || (deltaX > 0 && deltaX > halfWidth)) && originalCallCurrScreen < this.pagerLayout.getChildCount() - 1) {
                        currActiveIndex = originalCallCurrScreen + 1;
                    } else {
                        currActiveIndex = -1;
                    }
                } else {
                    if ((initialVelocityY > velocity) || (deltaY < 0 && Math.abs(deltaY) > halfHeight)) {
                        currActiveIndex = (originalCallCurrScreen > 0) ? originalCallCurrScreen - 1 : -1;
                    } else if (((initialVelocityY < -velocity) || (deltaY > 0 && deltaY > halfHeight)) && originalCallCurrScreen < this.pagerLayout.getChildCount() - 1) {
                        currActiveIndex = originalCallCurrScreen + 1;
                    } else {
                        currActiveIndex = -1;
                    }
                }
            } else {
                if (this.pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    if ((initialVelocityX < -velocity) || (deltaX > 0 && deltaX > halfWidth)) {
                        currActiveIndex = (originalCallCurrScreen > 0) ? originalCallCurrScreen - 1 : -1;
                    } else if (((initialVelocityX > velocity) || (deltaX < 0 && Math.abs(deltaX) > halfWidth)) && originalCallCurrScreen < this.pagerLayout.getChildCount() - 1) {
                        currActiveIndex = originalCallCurrScreen + 1;
                    } else {
                        currActiveIndex = -1;
                    }
                } else {
                    if ((initialVelocityY < -velocity) || (deltaY > 0 && deltaY > halfHeight)) {
                        currActiveIndex = (originalCallCurrScreen > 0) ? originalCallCurrScreen - 1 : -1;
                    } else if (((initialVelocityY > velocity) || (deltaY < 0 && Math.abs(deltaY) > halfHeight)) && originalCallCurrScreen < this.pagerLayout.getChildCount() - 1) {
                        currActiveIndex = originalCallCurrScreen + 1;
                    } else {
                        currActiveIndex = -1;
                    }
                }
            }

            // A fast fling whose latest move opposed its first one, or that found no target, snaps
            // to the current screen instead and clears directionChanged.
            if (((this.pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) && Math.abs(initialVelocityX) > velocity) || ((this.pagerLayout.getOrientation() == LinearLayout.VERTICAL) && Math.abs(initialVelocityY) > velocity)) {
                if (directionChanged || currActiveIndex == -1) {
                    directionChanged = false;
                    currActiveIndex = originalCallCurrScreen;
                }
            }

            // -1 remains only for slow releases, which use snapToCurrentScreen.
            if (currActiveIndex != -1) {
                this.pagerLayout.snapToScreen(this, currActiveIndex);
            } else {
                this.pagerLayout.snapToCurrentScreen(this);
            }

            this.pagerLayout.finishTouchScroll();
        }
        // Cleared on every release, whether or not a drag happened.
        this.scrollState = 0;
    }

    @Override
    public boolean reset(GestureType pGestureType, GestureDirection pGestureDirection) {
        // Clears the gesture totals so the next gesture's first move sets new start values.
        this.deltaX = 0;
        this.startX = 0;
        this.deltaY = 0;
        this.startY = 0;
        this.directionChanged = false;

        return super.reset(pGestureType, pGestureDirection);
    }
}
