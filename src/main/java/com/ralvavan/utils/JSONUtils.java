package com.ralvavan.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON into plain Java values: object to HashMap, array to ArrayList, string to String,
 * boolean to Boolean, integral number to BigInteger, other number to Double, null to null.
 */
public class JSONUtils
{
    /** The members of a JSON object; an empty map when json is not an object. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> dictionaryWithJSONString(String json)
    {
        Object value = getValueFromJsonElement(JsonParser.parseString(json));
        return value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<String, Object>();
    }

    /** The items of a JSON array as strings; an empty list when json is empty or not an array. */
    public static List<String> createListFromJsonArray(String json)
    {
        List<String> list = new ArrayList<String>();
        JsonElement element = json == null || json.trim().length() == 0 ? null : JsonParser.parseString(json);
        if (element != null && element.isJsonArray())
        {
            for (JsonElement item : element.getAsJsonArray())
            {
                list.add(item.isJsonNull() ? null : item.isJsonPrimitive() ? item.getAsString() : item.toString());
            }
        }
        return list;
    }

    public static Object getValueFromJsonElement(JsonElement element)
    {
        if (element == null || element.isJsonNull())
        {
            return null;
        }
        if (element.isJsonObject())
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) element).entrySet())
            {
                map.put(e.getKey(), getValueFromJsonElement(e.getValue()));
            }
            return map;
        }
        if (element.isJsonArray())
        {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement item : (JsonArray) element)
            {
                list.add(getValueFromJsonElement(item));
            }
            return list;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean())
        {
            return p.getAsBoolean();
        }
        if (p.isNumber())
        {
            BigDecimal d = p.getAsBigDecimal();
            if (d.stripTrailingZeros().scale() <= 0)
            {
                return d.toBigIntegerExact();
            }
            return d.doubleValue();
        }
        return p.getAsString();
    }
}
