package com.ralvavan.events;

/**
 * Listener of an event carrying one value. sender is the object that raised it.
 */
public interface GenericEvent<T>
{
    void performed(Object sender, EventArgs<T> args);
}
