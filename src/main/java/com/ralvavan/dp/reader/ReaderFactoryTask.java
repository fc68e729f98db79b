package com.ralvavan.dp.reader;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.FileUtils;

/**
 * Last task of a single-part issue download: parses the unzipped issue folder, so the reader opens it at once.
 * A folder without a readable document is deleted, so the next download fetches it again, and the task fails with
 * the parse error (the download then ends in its exception path).
 */
public class ReaderFactoryTask extends Task<Object, SimpleProgress, AVEDocument> {

    private final Context context;
    private final String destPath;
    private final String source;
    private final String issueId;

    /**
     * @param source content version of the downloaded issue
     * @param taskInfo notification data of the download chain (held by its head)
     */
    public ReaderFactoryTask(Context context, String destPath, String source, String issueId, TaskInfo taskInfo) {
        this.context = context;
        this.destPath = destPath;
        this.source = source;
        this.issueId = issueId;
    }

    @Override
    protected AVEDocument process(Object input) throws Exception {
        try {
            return new AVEDocumentController(context, destPath).prepareDocument();
        } catch (Exception e) {
            Log.w("ReaderFactoryTask", "Issue " + issueId + " (version " + source + ") has no readable document", e);
            FileUtils.deleteDirectory(destPath);
            throw e;
        }
    }
}
