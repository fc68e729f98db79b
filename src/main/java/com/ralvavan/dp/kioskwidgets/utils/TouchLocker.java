package com.ralvavan.dp.kioskwidgets.utils;

/**
 * Process-wide flag that holds user actions back while a controller operation runs.
 */
public class TouchLocker {

    private static TouchLocker _instance;

    private boolean _locked = false;

    public static TouchLocker getInstance() {
        if (_instance == null)
            _instance = new TouchLocker();
        return _instance;
    }

    private TouchLocker() {
    }

    /**
     * @return true if this call locked it
     */
    public boolean lock() {
        boolean changed = !_locked;
        _locked = true;
        return changed;
    }

    /**
     * @return true if this call unlocked it
     */
    public boolean unlock() {
        boolean changed = _locked;
        _locked = false;
        return changed;
    }
}
