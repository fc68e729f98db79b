package com.ralvavan.utils.widgets;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout for bars that are added to and taken off a screen (the reader's menu bar).
 */
public class RemoveableFrameLayout extends FrameLayout {

    public RemoveableFrameLayout(Context context) {
        super(context);
    }
}
