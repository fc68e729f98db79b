package com.ralvavan.events;

/**
 * Listener of an event without value. sender is the object that raised it.
 */
public interface SimpleEvent
{
    void performed(Object sender);
}
