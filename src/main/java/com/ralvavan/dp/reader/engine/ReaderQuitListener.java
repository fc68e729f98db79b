package com.ralvavan.dp.reader.engine;

/**
 * The reader's host, asked to close readers by the quit actions.
 */
public interface ReaderQuitListener {

    void onQuitCurrentReaderRequest();

    void onQuitNestedReadersRequest();

    void onQuitAllReadersRequest();
}
