/*
 * Wraps one layout element, created from a description, in a focusable PopupWindow sized to the
 * element's page frame times the screen-fit scale. show displays the window and then loads the
 * element. The dismiss listener stops and releases it, so the element's content is only loaded
 * while the window is showing.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A popup over the page showing one element, at the size of its frame on the page, below the
 * view that opened it. A touch outside closes it.
 */
public class LEPopupView
{
    private final PopupWindow popupWindow;
    private final LayoutElement<?> layoutElement;

    public LEPopupView(Activity activity, LayoutElementDescription content, double screenFitScale)
    {
        layoutElement = LayoutElementFactory.createElement(content, activity);
        Constants.Rect frame = content.getRelativeFrame();
        Constants.Size pageSize = content.getOriginalPageSize();
        // Example: a width fraction of 0.25 on an 800 px page at scale 1.2 gives 240 px.
        int width = (int)Math.round(frame.size.width * pageSize.width * screenFitScale);
        int height = (int)Math.round(frame.size.height * pageSize.height * screenFitScale);
        FrameLayout root = new FrameLayout(activity);
        // If the factory returns null, the window still opens as an empty transparent area of this
        // size.
        if (layoutElement != null)
        {
            root.addView(layoutElement);
            layoutElement.setBounds(new Constants.Rect(0, 0, width, height));
        }
        // Created focusable. Together with the outside-touch flag and a background drawable, a
        // touch outside the window dismisses it.
        popupWindow = new PopupWindow(root, width, height, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Runs on every dismissal, whether from dismiss() or from an outside touch, so the
                // element is released on each of those paths.
                if (layoutElement != null)
                {
                    layoutElement.stopAndRelease();
                    layoutElement.releaseContent();
                }
            }
        });
    }

    /** Opens the popup below anchor and loads the element. */
    public void show(View anchor)
    {
        // The window is placed under the anchor's bottom-left corner, and the element is loaded
        // only after the window is shown.
        popupWindow.showAsDropDown(anchor);
        if (layoutElement != null)
            layoutElement.loadContent();
    }

    public boolean isShowing()
    {
        return popupWindow.isShowing();
    }

    public void dismiss()
    {
        popupWindow.dismiss();
    }
}
