package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.engine.GestureReceiver;

/**
 * The gesture sink of a layout element: the event well offers it the gestures made on the element.
 */
public abstract class EventWellListener<T extends LayoutElement<?>> implements GestureReceiver
{
    protected T layoutElement;

    public EventWellListener(T le)
    {
        this.layoutElement = le;
    }

    public T getLayoutElement()
    {
        return this.layoutElement;
    }
}
