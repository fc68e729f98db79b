/*
 * Shows one layout element full screen in its own activity. onCreate builds the element from the
 * serialized description through LayoutElementFactory, flags it as fullscreen, sizes it to the
 * display and loads it, then broadcasts onFullscreenOpened. finish stops and releases it, sends
 * its last state to the StateListeners and then onFullscreenClosed to the FullscreenListeners.
 * Both broadcasts go through DispatchListenersManager, chosen by listener interface.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

/**
 * Shows one LayoutElement over the whole screen, rebuilt from the description in the extra
 * "leDescription" (its injected state included). On close it hands the element's state back to
 * the StateListeners and tells the FullscreenListeners.
 */
public class FullscreenLEActivity extends Activity
{
    /** Told when an element asks for, opens or leaves fullscreen. */
    public interface FullscreenListener
    {
        void onFullscreenOpened();

        void requestFullscreen(LayoutElement<?> layoutElement);

        void onFullscreenClosed();

        /** Called by LayoutElement.dispatchFullscreenRequest. */
        default void onFullscreenRequested(LayoutElement<?> layoutElement)
        {
            // Routes the element's request to requestFullscreen, so an implementer only has to
            // write that one method.
            requestFullscreen(layoutElement);
        }
    }

    /** Receives the state of the element when its fullscreen closes. */
    public interface StateListener
    {
        void onStateRestored(LayoutElementState state);
    }

    private LayoutElement<?> layoutElement;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        LayoutElementDescription description = (LayoutElementDescription)getIntent().getSerializableExtra("leDescription");
        // Null when the description's kind has no element or no description was passed; the screen
        // then stays an empty frame, but the opened and closed broadcasts still go out.
        layoutElement = LayoutElementFactory.createElement(description, this);
        if (layoutElement != null)
        {
            layoutElement.setInFullscreen(true);
            root.addView(layoutElement);
            // Bounds in pixels equal to the display size, e.g. 0, 0, 1080, 1920, so the element
            // fills the screen from the top left corner.
            layoutElement.setBounds(new Constants.Rect(0, 0, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels));
            layoutElement.loadContent();
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent(FullscreenListener.class)
        {
            @Override
            public void dispatch(Object listener)
            {
                ((FullscreenListener)listener).onFullscreenOpened();
            }
        });
    }

    @Override
    public void finish()
    {
        // The state is read before stopAndRelease and releaseContent run, and is null when no
        // element was built; StateListeners receive that null too.
        final LayoutElementState state = layoutElement != null ? layoutElement.getLayoutElementState() : null;
        if (layoutElement != null)
        {
            layoutElement.stopAndRelease();
            layoutElement.releaseContent();
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent(StateListener.class)
        {
            @Override
            public void dispatch(Object listener)
            {
                ((StateListener)listener).onStateRestored(state);
            }
        });
        DispatchListenersManager.getInstance().perform(new DispatchEvent(FullscreenListener.class)
        {
            @Override
            public void dispatch(Object listener)
            {
                ((FullscreenListener)listener).onFullscreenClosed();
            }
        });
        // Called last, after both broadcasts have gone out.
        super.finish();
    }
}
