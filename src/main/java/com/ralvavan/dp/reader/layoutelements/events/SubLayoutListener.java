package com.ralvavan.dp.reader.layoutelements.events;

import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

/**
 * Told when a sub-layout element is created.
 */
public interface SubLayoutListener
{
    void onSubLayoutCreated(LESubLayout layout);
}
