package com.ralvavan.dp.reader.layoutelements.popup;

/**
 * The popup content over the whole screen.
 */
public class LEPopupFullScreenActivity extends LEPopupActivity
{
    @Override
    protected boolean isFullScreen()
    {
        return true;
    }
}
