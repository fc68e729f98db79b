package com.ralvavan.events;

/**
 * A DispatchEvent that hands one argument to each listener.
 */
public abstract class DispatchEvent1<A>
{
    private final Class<?> _listenerType;

    public DispatchEvent1(Class<?> listenerType)
    {
        _listenerType = listenerType;
    }

    public Class<?> getListenerType()
    {
        return _listenerType;
    }

    public abstract void dispatch(Object listener, A arg);
}
