/*
 * Lazily creates a single shared instance that maps each type to a copy-on-write list of
 * listeners. Adding, removing and looking up lists are synchronized on the instance, while perform
 * iterates outside that lock.
 */
package com.ralvavan.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of listeners keyed by listener type. perform calls the event on every
 * listener registered under the event's type, in registration order, on the calling thread.
 */
public class DispatchListenersManager
{
    private static DispatchListenersManager _instance;

    private final Map<Class<?>, List<Object>> _listeners = new HashMap<Class<?>, List<Object>>();

    public static synchronized DispatchListenersManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new DispatchListenersManager();
        }
        return _instance;
    }

    /** Drops every registered listener; the next getInstance starts empty. */
    public static synchronized void releaseInstance()
    {
        _instance = null;
    }

    public synchronized void addListener(Class<?> type, Object listener)
    {
        // A type's list is created with its first listener and is kept even after it empties.
        List<Object> list = _listeners.get(type);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<Object>();
            _listeners.put(type, list);
        }
        // A listener already in the list, judged by equals, is not added twice, so it is called
        // once per event.
        if (!list.contains(listener))
        {
            list.add(listener);
        }
    }

    public synchronized void removeListener(Class<?> type, Object listener)
    {
        List<Object> list = _listeners.get(type);
        if (list != null)
        {
            list.remove(listener);
        }
    }

    private synchronized List<Object> listenersOf(Class<?> type)
    {
        List<Object> list = _listeners.get(type);
        // An unknown type yields a new empty list, so perform then calls nothing.
        return list == null ? new ArrayList<Object>() : list;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void perform(DispatchEvent event)
    {
        // Iteration runs over a snapshot of the copy-on-write list, so listeners added or removed
        // during dispatch take effect from the next perform.
        for (Object listener : listenersOf(event.getListenerType()))
        {
            event.dispatch(listener);
        }
    }

    public <A> void perform(DispatchEvent1<A> event, A arg)
    {
        for (Object listener : listenersOf(event.getListenerType()))
        {
            event.dispatch(listener, arg);
        }
    }
}
