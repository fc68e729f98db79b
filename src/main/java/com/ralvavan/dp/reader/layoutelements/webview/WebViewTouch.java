/*
 * WebView that filters touches before the page sees them. A GestureDetector timestamps each down,
 * so repeat taps within 500 ms can be swallowed when double tap is off. Inside the parent
 * container's bounds, each touch sequence is offered at its down event to elements below through
 * EventWellLayout. If one of them takes it, the rest of the sequence goes to the layout instead of
 * the page. setLayoutElementEventWellRef must be called before any touch, since the visibility
 * check reads that listener.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class WebViewTouch extends WebView implements GestureDetector.OnGestureListener
{

    private EventWellLayout eventWell;
    private EventWellListener<?> layoutElement;
    /**
     * Touch position in screen coordinates, reused between events.
     */
    private Constants.Point lastTouchPoint;
    private int[] screenLocation;
    private boolean gestureEnable;
    private GestureDetector gestureDetector;
    /**
     * Time of the last accepted down; restored to previousTapTime when a tap is swallowed.
     */
    private long lastTapTime;
    private long previousTapTime;
    private long downTime;
    private boolean doubleTapEnable;
    /**
     * Milliseconds between the last two downs, or -1 before the first one.
     */
    private long tapInterval;
    /**
     * Whether elements below took the current touch sequence at its down event.
     */
    private boolean touchConsumed;

    /**
     * Default constructor.
     * 
     * @param context
     */
    public WebViewTouch(Context context)
    {
        super(context);
        initialize();
    }

    /**
     * Default constructor.
     * 
     * @param context
     * @param attrs
     */
    public WebViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * Default constructor.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WebViewTouch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Initialization.
     */
    protected void initialize()
    {
        this.screenLocation = new int[2];
        this.lastTouchPoint = new Constants.Point();
        this.gestureEnable = true;
        this.touchConsumed = false;
        this.eventWell = EventWellLayout.getInstance(getContext());
        this.gestureDetector = new GestureDetector(getContext(), this);
        this.doubleTapEnable = true;
        this.tapInterval = -1;
    }

    public void setLayoutElementEventWellRef(EventWellListener<?> element)
    {
        this.layoutElement = element;
    }

    /**
     * @param gestureEnable
     *            the gestureEnable to set
     */
    public void setGestureEnable(boolean gestureEnable)
    {
        this.gestureEnable = gestureEnable;
    }

    /**
     * @return the gestureEnable
     */
    public boolean getGestureEnable()
    {
        return this.gestureEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (canHandleTouch())
        {
            // Runs first so that onDown has updated tapInterval before it is tested.
            this.gestureDetector.onTouchEvent(event);
            // For example, with double tap off, a down 300 ms after the last accepted one is
            // swallowed, while one at 600 ms goes through.
            if (this.doubleTapEnable || this.tapInterval <= -1 || this.tapInterval > 500)
            {
                this.previousTapTime = this.lastTapTime;

                this.getLocationOnScreen(this.screenLocation);
                // Converted to screen coordinates to compare with the container bounds.
                this.lastTouchPoint.x = this.screenLocation[0] + event.getX();
                this.lastTouchPoint.y = this.screenLocation[1] + event.getY();

                if (this.layoutElement == null)
                {
                    return super.onTouchEvent(event);
                }
                else if (this.layoutElement.getLayoutElement().getLayoutContainerParent() != null
                        && this.layoutElement.getLayoutElement().getLayoutContainerParent().getBoundsWithoutPadding().contains(this.lastTouchPoint))
                {
                    // event handling, regarding the linked LayoutElement
                    if (event.getAction() == MotionEvent.ACTION_DOWN && this.layoutElement != null)
                    {
                        // Decided once per sequence, at its down event.
                        this.touchConsumed = this.eventWell.dispatchTouchBelow(this.layoutElement, event);
                    }

                    if (this.touchConsumed)
                    {
                        this.eventWell.forwardTouchToLayout(this.layoutElement, event);
                        // The flag resets at the end of a sequence so that the next down asks
                        // again.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                        {
                            this.touchConsumed = false;
                            return false;
                        }
                        return true;
                    }
                    else
                    {
                        return super.onTouchEvent(event);
                    }
                }
                else if (this.layoutElement.getLayoutElement().getLayoutContainerParent() == null)
                {
                    // Without a container parent, the page handles every touch normally.
                    return super.onTouchEvent(event);
                }
            }
            else
            {
                // Restoring lastTapTime makes the next interval count from the last accepted down
                // rather than from this swallowed one.
                this.lastTapTime = this.previousTapTime;
                return true;
            }

        }
        // Reached when gestures are off, the element is hidden, or the touch lies outside the
        // parent's bounds.
        return false;
    }

    /**
     * Check if we can handle the touch.
     * 
     * @return True if can handle touch.
     */
    private boolean canHandleTouch()
    {
        // Needs the listener set by setLayoutElementEventWellRef.
        return this.gestureEnable && this.layoutElement.getLayoutElement().getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        this.downTime = System.currentTimeMillis();
        // The first down measures from 0, which gives an interval far above 500 ms.
        this.tapInterval = this.downTime - this.lastTapTime;
        this.lastTapTime = this.downTime;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return true;
    }

    /**
     * @param booleanDoubleTabEnable
     *            the doubleTabEnable to set
     */
    public void setDoubleTapEnable(boolean booleanDoubleTabEnable)
    {
        this.doubleTapEnable = booleanDoubleTabEnable;
    }

}
