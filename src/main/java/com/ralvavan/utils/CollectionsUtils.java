/*
 * Reads typed values from a String-keyed map, giving the default when the map is null, the key is
 * missing or the value has another type.
 */
package com.ralvavan.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Typed reads from a map, with a default for a missing key or a value of another type. */
public class CollectionsUtils
{
    public static boolean optBooleanFromMap(Map<String, Object> map, String key, boolean def)
    {
        Object v = map == null ? null : map.get(key);
        if (v instanceof Boolean)
        {
            return (Boolean) v;
        }
        // Text is accepted too: "true" in any case gives true, any other string false rather than
        // def.
        if (v instanceof String)
        {
            return Boolean.parseBoolean((String) v);
        }
        return def;
    }

    public static String optStringFromMap(Map<String, Object> map, String key, String def)
    {
        Object v = map == null ? null : map.get(key);
        // Any non-null value becomes its text, so a number 5 gives "5".
        return v == null ? def : v.toString();
    }

    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> optHashMapListFromMap(Map<String, Object> map, String key, List<HashMap<String, Object>> def)
    {
        Object v = map == null ? null : map.get(key);
        // Only the outer type is checked; the items are cast unchecked.
        return v instanceof List ? (List<HashMap<String, Object>>) v : def;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(Map<String, Object> map, String key, HashMap<String, Object> def)
    {
        Object v = map == null ? null : map.get(key);
        return v instanceof HashMap ? (HashMap<String, Object>) v : def;
    }
}
