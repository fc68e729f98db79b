package com.ralvavan.dp.reader.engine;

/**
 * Finds which reader opens a document path and builds the intent that starts it.
 */
public interface IReaderFactory {

    /**
     * Either callback may come on any thread.
     */
    interface EventsListener {
        void onDocTypeDetermined(Object intent);

        void onDocTypeDeterminationException(Exception e);
    }

    /** The document the reader comes from, passed on to the new reader. */
    void putExtraHistoryEntry(DocumentHistoryEntry entry);

    void start(EventsListener listener);
}
