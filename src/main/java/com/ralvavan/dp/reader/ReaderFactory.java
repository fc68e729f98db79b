package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Finds the reader of a document path: a reader document (documentInfo.proj or documentInfo.xml
 * in the folder, or that file itself) opens in ReaderActivity. Reports at once, on the calling
 * thread.
 */
public class ReaderFactory implements IReaderFactory {

    /** The document folder (or file) to read. */
    public static final String EXTRA_DOCUMENT_PATH = "documentPath";
    /** The DocumentHistoryEntry of the document the reader was opened from, if any. */
    public static final String EXTRA_HISTORY_ENTRY = "historyEntry";
    /** A ReaderLocation to open the document at, instead of the place it was left at. */
    public static final String EXTRA_START_LOCATION = "startLocation";

    private final Context context;
    private final String path;
    private DocumentHistoryEntry historyEntry;

    public ReaderFactory(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public void putExtraHistoryEntry(DocumentHistoryEntry entry) {
        historyEntry = entry;
    }

    @Override
    public void start(EventsListener listener) {
        File file = new File(path);
        if (!file.isFile() && !new File(file, "documentInfo.proj").isFile() && !new File(file, "documentInfo.xml").isFile()) {
            listener.onDocTypeDeterminationException(new FileNotFoundException("No reader document in " + path));
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.ralvavan.dp.reader.ReaderActivity");
        intent.putExtra(EXTRA_DOCUMENT_PATH, path);
        if (historyEntry != null) {
            intent.putExtra(EXTRA_HISTORY_ENTRY, historyEntry);
        }
        listener.onDocTypeDetermined(intent);
    }
}
