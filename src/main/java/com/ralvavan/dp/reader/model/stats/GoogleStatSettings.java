package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

/**
 * Google Analytics tracker id and a prefix for the screen names.
 */
public class GoogleStatSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String trackerId;
    private String screenPrefix;

    public GoogleStatSettings(String trackerId, String screenPrefix) {
        this.trackerId = trackerId;
        this.screenPrefix = screenPrefix;
    }
}
