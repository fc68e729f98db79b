/*
 * Stores seven strings exactly as passed. Nothing here checks them for null or format, and the
 * class exposes no accessors.
 */
package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

/**
 * AT Internet (Xiti) account and the tags sent at app start, download and reading.
 */
public class ATXitiStatSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String subdomain;
    /**
     * Site ids are kept as strings, so leading zeros or non-digit ids pass through unchanged.
     */
    private String siteId;
    private String subsiteId;
    private String level2;
    private String launchTag;
    private String downloadTag;
    private String readTag;

    public ATXitiStatSettings(String subdomain, String siteId, String subsiteId, String level2, String launchTag,
            String downloadTag, String readTag) {
        this.subdomain = subdomain;
        this.siteId = siteId;
        this.subsiteId = subsiteId;
        this.level2 = level2;
        this.launchTag = launchTag;
        this.downloadTag = downloadTag;
        this.readTag = readTag;
    }
}
