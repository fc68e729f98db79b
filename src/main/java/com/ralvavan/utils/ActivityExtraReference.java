package com.ralvavan.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands an object to the next start of an activity, keyed by its class, without parcelling it.
 */
public class ActivityExtraReference
{
    private static final ActivityExtraReference INSTANCE = new ActivityExtraReference();

    private final Map<Class<?>, Object> _extras = new HashMap<Class<?>, Object>();

    public static ActivityExtraReference getInstance()
    {
        return INSTANCE;
    }

    public synchronized void putExtra(Class<?> activityClass, Object value)
    {
        _extras.put(activityClass, value);
    }

    /** The object put for the activity class, handed over once. */
    public synchronized Object getExtra(Class<?> activityClass)
    {
        return _extras.remove(activityClass);
    }
}
