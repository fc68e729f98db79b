/*
 * Plain holder for one decoded push message: its text, a content-available flag and a string map
 * of extra fields, such as the issue, subscriber and title keys that PushManager fills.
 */
package com.ralvavan.store.push.model;

import java.util.HashMap;
import java.util.Map;

public class PushData
{
    public static final String KEY_ISSUE_ID = "issueId";
    public static final String KEY_SUBSCRIBER = "subscriber";
    public static final String KEY_TITLE_ID = "titleId";

    private String _message;
    private boolean _isContentAvailable;
    private Map<String, String> _additionalFields;

    public PushData()
    {
        _message = "";
        _isContentAvailable = false;
        _additionalFields = new HashMap<String, String>();
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public boolean isContentAvailable() {
        return _isContentAvailable;
    }

    public void setContentAvailable(boolean isContentAvailable) {
        _isContentAvailable = isContentAvailable;
    }

    /**
     * Returns the live map, so callers that change it change this object.
     */
    public Map<String, String> getAdditionalFields() {
        return _additionalFields;
    }

    public void setAdditionalFields(Map<String, String> additionalFields) {
        // Keeps the given map object itself rather than a copy; null becomes a fresh empty map, so
        // getAdditionalFields never returns null.
        if (additionalFields != null)
            _additionalFields = additionalFields;
        else
            _additionalFields = new HashMap<String, String>();
    }

    public void addAdditionalFields(String key, String value) {
        _additionalFields.put(key, value);
    }

    public void removeAllAdditionalFields() {
        _additionalFields.clear();
    }
}
