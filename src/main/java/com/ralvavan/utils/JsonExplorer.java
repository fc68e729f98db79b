package com.ralvavan.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Walks a Gson tree without checks at each step: a step that does not exist leads to an explorer
 * whose current element is null, and every later step stays there.
 */
public class JsonExplorer
{
    private final JsonElement _current;

    /** Explores the parsed json; null or unparsable json gives an empty explorer. */
    public JsonExplorer(String json)
    {
        JsonElement parsed = null;
        if (json != null)
        {
            try
            {
                parsed = JsonParser.parseString(json);
            }
            catch (RuntimeException e)
            {
                parsed = null;
            }
        }
        _current = parsed;
    }

    public JsonExplorer(JsonElement element)
    {
        _current = element;
    }

    public JsonExplorer(JsonArray array)
    {
        _current = array;
    }

    /** The member key of the current object, if it is an array. */
    public JsonExplorer findArray(String key)
    {
        JsonElement e = member(key);
        return new JsonExplorer(e != null && e.isJsonArray() ? e : null);
    }

    /** Item index of the current array. */
    public JsonExplorer find(int index)
    {
        if (_current != null && _current.isJsonArray() && index >= 0 && index < _current.getAsJsonArray().size())
        {
            return new JsonExplorer(_current.getAsJsonArray().get(index));
        }
        return new JsonExplorer((JsonElement) null);
    }

    /** The string member key of the current object, or def. */
    public String optString(String key, String def)
    {
        JsonElement e = member(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public JsonElement getCurrentJsonElement()
    {
        return _current;
    }

    private JsonElement member(String key)
    {
        if (_current != null && _current.isJsonObject())
        {
            return ((JsonObject) _current).get(key);
        }
        return null;
    }
}
