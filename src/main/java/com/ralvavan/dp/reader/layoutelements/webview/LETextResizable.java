/*
 * Web page layout element whose text size is set by the page's own setSize JavaScript function and
 * changed in steps by zoom-in and zoom-out actions. The scale is kept per channel: persistent
 * descriptions store it through LayoutElementGroups, and all other instances share a static
 * SparseArray. applyVisibility reloads the stored scale before reapplying it. Unlike the parent,
 * the web view is built as soon as content loads rather than when it is played, and teardown
 * happens on unload instead of on release.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.SparseArray;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.LayoutElementGroups;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

/**
 * <code>LETextResizable</code> web view layout element whose text can be
 * zoomed in and out
 * 
 */
public class LETextResizable extends LEWebView
{

    /**
     * Current text scale, where 1 means unscaled; it changes in steps of 0.1 and reaches the page
     * through setTextSize.
     */
    public float textScale = 1.f;

    /**
     * Static, so a non-persistent scale survives across instances that show the same channel;
     * keyed by the channel number.
     */
    public static SparseArray<Float> channelScales = new SparseArray<Float>();

    // Key prefix of the scale stored for a channel
    public final String channelKeyPrefix = "LETextResizable.class-channel";

    public LETextResizable(Context context)
    {
        super(context);
    }

    @Override
    public void loadElementContent()
    {
        super.loadElementContent();

        // Posted on handler2 in the parent's create, bridge, configure and load order, because
        // each step uses the web view made by the first.
        handler2.post(new Runnable()
        {

            @Override
            public void run()
            {
                createWebView();
                addJavascriptInterfaces();
                configureWebView();
                init();
            }
        });
    }

    @Override
    public void onShowContent()
    {
        super.onShowContent();
    }

    /**
     * Left empty so the web view built at load time is not recreated when the element plays.
     */
    @Override
    public void playContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
    }

    /**
     * Teardown happens here, while releaseElementContent is left empty.
     */
    @Override
    public void unloadElementContent()
    {
        transitionsAllowed();
        if (snapshot != null)
            snapshot.recycle();
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        super.onPageLoaded(view, url);
        // Reapplies the stored scale after every page load so that the page's setSize receives it.
        setTextSize(textScale);
    }

    @Override
    public void handleAction(AveGenAction action)
    {
        super.handleAction(action);
        if (action.getTypeId().equals("action.zoomInText"))
        {
            // max zoom scale value
            final float maxZoomValue = 3;
            // For example, 1.0 becomes 1.1; steps stop once the scale reaches 3.
            if (textScale < maxZoomValue)
            {
                textScale = (float)(textScale + 0.1);
                setTextSize(textScale);
            }
        }
        else if (action.getTypeId().equals("action.zoomOutText"))
        {
            // min zoom scale value
            final double minZoomOutValue = 0.1;
            // For example, 1.0 becomes 0.9; steps stop once the scale is no longer above 0.1.
            if (textScale > minZoomOutValue)
            {
                textScale = (float)(textScale - 0.1);
                setTextSize(textScale);
            }
        }
    }

    private void setTextSize(float scale)
    {
        // Without a web view, nothing is sent to the page and nothing is saved.
        if (webView != null)
        {
            // A scale of 1.2 becomes the call javascript:setSize(1.2).
            webView.loadUrl("javascript:setSize(" + scale + ")");
            saveTextScale();
        }
    }

    @Override
    protected void applyVisibility()
    {
        super.applyVisibility();
        if (!layoutElementDescription.isPersistent())
        {
            // Null when this channel has no stored scale yet; the current value is then kept.
            Float float1 = LETextResizable.channelScales.get(getLayoutElementDescription().getChannel());
            if (float1 != null)
            {
                textScale = float1;
            }
        }
        else
        {
            // Restore the previously saved scale
            textScale = LayoutElementGroups.getInstance(getContext()).getValue(channelKeyPrefix + getLayoutElementDescription().getChannel(), "scale", textScale).floatValue();
        }
        setTextSize(textScale);
    }

    protected void saveTextScale()
    {
        // Writes to the same store that applyVisibility reads for this description.
        if (layoutElementDescription.isPersistent())
        {
            // Persist the scale
            LayoutElementGroups.getInstance(getContext()).setValue(channelKeyPrefix + getLayoutElementDescription().getChannel(), "scale", textScale);
        }
        else
        {
            channelScales.put(getLayoutElementDescription().getChannel(), textScale);
        }
    }

    @Override
    protected boolean persistVisibility()
    {
        return super.persistVisibility();
    }

    @Override
    public void handleJsAction(String jsActionText)
    {
        super.handleJsAction(jsActionText);
    }
}
