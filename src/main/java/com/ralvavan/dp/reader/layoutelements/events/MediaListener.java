package com.ralvavan.dp.reader.layoutelements.events;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;

/**
 * Told when a media element is created.
 */
public interface MediaListener
{
    void onMediaCreated(LayoutElementMedia<?> media);
}
