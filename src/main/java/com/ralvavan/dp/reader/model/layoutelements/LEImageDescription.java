/*
 * Wraps the single file source read from an image tag's file attribute; a tag without that
 * attribute fails the parse before this is built.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An image file.
 */
public class LEImageDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;

    public LEImageDescription(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    public FileSource getFileSource() {
        return fileSource;
    }
}
