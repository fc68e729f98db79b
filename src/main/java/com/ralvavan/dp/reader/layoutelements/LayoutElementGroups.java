package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Values kept per element id or per group id (e.g. "hidden", "scale", "change_content_index"),
 * persisted among launches. A value of one of an element's groups overrides the element's own.
 */
public class LayoutElementGroups
{
    private static LayoutElementGroups instance;

    private final SharedPreferences preferences;

    private LayoutElementGroups(Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences("LayoutElementGroups", Context.MODE_PRIVATE);
    }

    public static synchronized LayoutElementGroups getInstance(Context context)
    {
        if (instance == null)
            instance = new LayoutElementGroups(context);
        return instance;
    }

    /** Drops the instance; the stored values stay. */
    public static synchronized void clear()
    {
        instance = null;
    }

    private static String name(String id, String key)
    {
        return id + "|" + key;
    }

    /** The stored value, or defaultValue (also for an element without id). */
    @SuppressWarnings("unchecked")
    public <V> V getValue(String id, String key, V defaultValue)
    {
        Object value = id == null ? null : preferences.getAll().get(name(id, key));
        return value != null ? (V)value : defaultValue;
    }

    public void setValue(String id, String key, Object value)
    {
        if (id == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        String name = name(id, key);
        if (value instanceof Boolean)
            editor.putBoolean(name, (Boolean)value);
        else if (value instanceof Integer)
            editor.putInt(name, (Integer)value);
        else if (value instanceof Float)
            editor.putFloat(name, (Float)value);
        else if (value == null)
            editor.remove(name);
        else
            editor.putString(name, value.toString());
        editor.apply();
    }

    public boolean getBooleanValue(String id, String key, boolean defaultValue)
    {
        return getValue(id, key, defaultValue);
    }

    public void setBooleanValue(String id, String key, boolean value)
    {
        setValue(id, key, value);
    }

    /** The value of the first of the groups that has one, else defaultValue. */
    public boolean getBooleanValue(List<String> groupIds, String key, boolean defaultValue)
    {
        if (groupIds != null)
            for (String groupId : groupIds)
                if (preferences.contains(name(groupId, key)))
                    return getBooleanValue(groupId, key, defaultValue);
        return defaultValue;
    }

    public boolean getBoolean(List<String> groupIds, String key, boolean defaultValue)
    {
        return getBooleanValue(groupIds, key, defaultValue);
    }
}
