/*
 * Holds one Document table row: its key, its stored path, and whether indexing finished.
 */
package com.ralvavan.dp.reader.engine.search;

public class IndexedDocument
{
    String documentKey;
    String documentPath;
    boolean indexed;
}
