/*
 * Value holder built by the parser from a backgroundPDF tag, pairing the PDF's file source with
 * the page to draw; it has no setters.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page of a PDF file drawn as the page background.
 */
public class LEBackgroundPDFDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;
    /**
     * Taken from the tag's pageIndex attribute, or 0 when absent; nothing here checks it against
     * the file's page count.
     */
    private int pageIndex;

    public LEBackgroundPDFDescription(FileSource fileSource, int pageIndex) {
        this.fileSource = fileSource;
        this.pageIndex = pageIndex;
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
