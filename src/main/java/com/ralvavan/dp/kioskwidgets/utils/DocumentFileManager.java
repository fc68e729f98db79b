/*
 * A single instance on the application context keeps files in a documents folder under the app's
 * internal files directory. downloadFile marks the id as pending in a synchronized set and copies
 * the URL on a new thread into the name plus .part. On success it renames that file to the final
 * name. documentFileExist sees only renamed files, and isPendingDownload stays true until the
 * thread ends, whether the download succeeds or fails.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Files of the app kept by name in its documents folder, and their background downloads (one
 * at a time per id; a download is written aside and renamed when complete).
 */
public class DocumentFileManager {

    private static final String LOG_TAG = "DocumentFileManager";

    private static DocumentFileManager sInstance;

    private final File _directory;
    private final Set<String> _pendingDownloads = Collections.synchronizedSet(new HashSet<String>());

    private DocumentFileManager(Context context) {
        _directory = new File(context.getFilesDir(), "documents");
    }

    public static synchronized DocumentFileManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DocumentFileManager(context.getApplicationContext());
        return sInstance;
    }

    public boolean documentFileExist(String fileName) {
        return new File(_directory, fileName).isFile();
    }

    public String documentFilePath(String fileName) {
        return new File(_directory, fileName).getAbsolutePath();
    }

    public boolean isPendingDownload(String id) {
        return _pendingDownloads.contains(id);
    }

    public void downloadFile(final String id, final String fileName, final String url) {
        // add returns false when the id is already pending, so a second request for the same id is
        // dropped while the first one runs.
        if (!_pendingDownloads.add(id))
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(_directory, fileName + ".part");
                try {
                    FileUtils.copyURLToFile(new URL(url), part);
                    part.renameTo(new File(_directory, fileName));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "download of " + url + " failed : " + e);
                    // The partial file is removed, so only a completed copy is ever renamed to the
                    // final name.
                    part.delete();
                } finally {
                    // Cleared on success and on failure alike, so the same id can be requested
                    // again.
                    _pendingDownloads.remove(id);
                }
            }
        }, LOG_TAG).start();
    }
}
