package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

/**
 * Paths shared by the kiosk components. PATH_DIR ends with a separator; it is set at start (the
 * external cache directory, the same folder ZaveDownloadManager stores issues in).
 */
public class KioskConstants {

    public static String PATH_DIR = "";

    /**
     * The folder of an issue, PATH_DIR + id; PATH_DIR falls back to the context's external cache
     * directory while unset.
     */
    public static String buildIssueFilePath(Context context, String issueId) {
        if ((PATH_DIR == null || PATH_DIR.length() == 0) && context.getExternalCacheDir() != null) {
            PATH_DIR = context.getExternalCacheDir().getAbsolutePath() + File.separator;
        }
        return buildIssueFilePath(issueId);
    }

    public static String buildIssueFilePath(String issueId) {
        return PATH_DIR + issueId;
    }
}
