package com.ralvavan.dp.reader.engine.navigation;

/**
 * Load state of a page component.
 */
public enum ComponentState {
    None, Loading, Loaded
}
