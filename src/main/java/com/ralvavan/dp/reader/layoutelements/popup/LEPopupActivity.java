/*
 * Builds the popup screen in code: a dimmed root that closes the activity on click, a centred
 * holder inside it, and the layout element that LayoutElementFactory creates from the description
 * left in ActivityExtraReference. The holder's size comes from the content itself, from the
 * screen, or from the content's page frame times the initial scale. The element is attached and
 * loaded either at once or after a 300 ms zoom. onDestroy stops and releases it only if it was
 * actually attached.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.ActivityExtraReference;

/**
 * Shows the popup content handed over through ActivityExtraReference (keyed by this activity's
 * class) centred over a dimmed screen; a tap outside closes it. Extras: EXTRA_FORCE_FULL_SCREEN
 * (fill the screen), EXTRA_INITIAL_SCALE (page scale of the content's frame), EXTRA_PREFER_WRAP_CONTENT
 * (the content takes its own size), EXTRA_ADD_LE_AFTER_ANIM (the content is added once the opening
 * zoom has ended).
 */
public class LEPopupActivity extends Activity
{
    /**
     * Stays null when there is no description or the factory returns nothing; in that case the
     * activity finishes during onCreate.
     */
    protected LayoutElement<?> layoutElement;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // ARGB colour: translucent black over whatever lies beneath the activity.
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        setContentView(root);

        LayoutElementDescription content = (LayoutElementDescription)ActivityExtraReference.getInstance().getExtra(getClass());
        layoutElement = content != null ? LayoutElementFactory.createElement(content, this) : null;
        if (layoutElement == null)
        {
            finish();
            return;
        }

        final FrameLayout holder = new FrameLayout(this);
        // A clickable holder takes the clicks on the content area, so only taps outside it reach
        // the root and close the popup. In full screen the holder is not clickable, so clicks that
        // the element does not handle fall through and close it.
        holder.setClickable(!isFullScreen());
        if (getIntent().getBooleanExtra("EXTRA_PREFER_WRAP_CONTENT", false))
        {
            root.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // In wrap mode no bounds are set, and both holder and element take the size the
            // element measures for itself.
            layoutElement.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels, height = metrics.heightPixels;
            if (!isFullScreen())
            {
                double scale = getIntent().getDoubleExtra("EXTRA_INITIAL_SCALE", 1);
                // Relative frame × original page size × scale. For example, a width fraction of
                // 0.5 on a 1024 px page at scale 1.5 gives 768 px.
                width = (int)Math.round(content.getRelativeFrame().size.width * content.getOriginalPageSize().width * scale);
                height = (int)Math.round(content.getRelativeFrame().size.height * content.getOriginalPageSize().height * scale);
            }
            root.addView(holder, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            layoutElement.setBounds(new Constants.Rect(0, 0, width, height));
        }

        if (getIntent().getBooleanExtra("EXTRA_ADD_LE_AFTER_ANIM", false))
        {
            // Scales the holder from half size to full size around its centre. The holder is still
            // empty during the zoom, and the element is added when it ends.
            ScaleAnimation zoom = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setDuration(300);
            zoom.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    addLayoutElement(holder);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            holder.startAnimation(zoom);
        }
        else
        {
            addLayoutElement(holder);
        }
    }

    private void addLayoutElement(FrameLayout holder)
    {
        // The activity may have been closed by a tap during the zoom. Skipping the attach then
        // leaves the element without a parent, so onDestroy does not release content that was
        // never loaded.
        if (isFinishing())
            return;
        holder.addView(layoutElement);
        // The element is loaded only after it sits in the holder, whichever path got here.
        layoutElement.loadContent();
    }

    protected boolean isFullScreen()
    {
        return getIntent().getBooleanExtra("EXTRA_FORCE_FULL_SCREEN", false);
    }

    @Override
    protected void onDestroy()
    {
        // Having a parent shows that addLayoutElement ran, so only loaded content is stopped and
        // released.
        if (layoutElement != null && layoutElement.getParent() != null)
        {
            layoutElement.stopAndRelease();
            layoutElement.releaseContent();
        }
        super.onDestroy();
    }
}
