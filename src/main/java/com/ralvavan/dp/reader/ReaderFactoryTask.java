package com.ralvavan.dp.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import com.ralvavan.dp.reader.services.search.ISearch;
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
            AVEDocument doc = new AVEDocumentController(context, destPath).prepareDocument();
            indexDocument();
            return doc;
        } catch (Exception e) {
            Log.w("ReaderFactoryTask", "Issue " + issueId + " (version " + source + ") has no readable document", e);
            FileUtils.deleteDirectory(destPath);
            throw e;
        }
    }

    /**
     * The full-text index follows the downloaded version: DocumentsIndexManagerService (bound in this process,
     * and kept bound) drops the folder's old pages, then reads its PDF pages again.
     */
    private void indexDocument() {
        context.getApplicationContext().bindService(new Intent(context, DocumentsIndexManagerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // ISearch has no proxy: only the service's own binder, in this process, can be called (a host may hand none)
                if (!(service instanceof ISearch)) {
                    Log.w("ReaderFactoryTask", "Issue " + issueId + " not indexed: no search service in this process");
                    return;
                }
                try {
                    ((ISearch) service).removeDocument(destPath);
                    ((ISearch) service).indexDocument(destPath);
                } catch (RemoteException e) {
                    Log.w("ReaderFactoryTask", "Issue " + issueId + " not indexed", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
