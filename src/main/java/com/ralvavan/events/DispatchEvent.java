package com.ralvavan.events;

/**
 * An event sent by DispatchListenersManager to every listener registered under its listener type.
 */
public abstract class DispatchEvent<L>
{
    private final Class<?> _listenerType;

    public DispatchEvent(Class<?> listenerType)
    {
        _listenerType = listenerType;
    }

    public Class<?> getListenerType()
    {
        return _listenerType;
    }

    public abstract void dispatch(L listener);
}
