/*
 * Action code 810 whose nested document is described by a FileSource built from the "file"
 * attribute and the document path.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

import java.util.Map;

/**
 * Opens another document (folder "file") in a nested reader (type 810).
 */
public class AveActionReadModalAVE extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;

    public AveActionReadModalAVE() {
        super(810);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        // The attribute is passed as read, null included; how a missing or relative file is
        // resolved depends on FileSource.create.
        fileSource = FileSource.create(a.get("file"), documentPath);
    }

    public FileSource getFileSource() {
        return fileSource;
    }
}
