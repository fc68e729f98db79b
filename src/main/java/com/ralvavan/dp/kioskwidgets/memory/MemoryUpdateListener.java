package com.ralvavan.dp.kioskwidgets.memory;

/**
 * Told when the stored issue contents changed (storage mounted or removed).
 */
public interface MemoryUpdateListener {

    public void onMemoryUpdateIssue();
}
