/*
 * Gesture listener given to each LEWebView's WebViewTouch; it answers false to every gesture,
 * gesture end and cancel, claiming none of them for the web element.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class LEWebViewEventListener extends EventWellListener<LEWebView>
{

    public LEWebViewEventListener(LEWebView le)
    {
        super(le);
    }

    @Override
    public boolean handleGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction, Constants.Point touch)
    {
        return false;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction)
    {
        return false;
    }

    @Override
    public boolean cancelGesture(GestureReceiver.GestureType type, GestureReceiver.GestureDirection direction)
    {
        return false;
    }

}
