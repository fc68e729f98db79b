package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Load state of a layout element, and the memory its content holds.
 */
public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum LoadState { None, Loading, Loaded }

    private LoadState state = LoadState.None;
    private long memorySize;

    public void setState(LoadState state) {
        this.state = state;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }
}
