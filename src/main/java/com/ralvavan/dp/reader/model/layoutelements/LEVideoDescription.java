/*
 * Wraps the file source read from a video tag's file attribute. FileSource.create receives the
 * attribute text along with the document folder.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A video file or URL.
 */
public class LEVideoDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;

    public LEVideoDescription(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    public FileSource getFileSource() {
        return fileSource;
    }
}
