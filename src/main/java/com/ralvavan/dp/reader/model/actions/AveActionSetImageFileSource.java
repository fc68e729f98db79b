/*
 * Action code -27 holding the image FileSource built from the "file" attribute and the document
 * path.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

import java.util.Map;

/**
 * Shows image "file" in the target image element (type -27).
 */
public class AveActionSetImageFileSource extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;

    public AveActionSetImageFileSource() {
        super(-27);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        // The attribute is handed over as read, even when null; resolution against documentPath is
        // done by FileSource.create.
        fileSource = FileSource.create(a.get("file"), documentPath);
    }

    public FileSource getFileSource() {
        return fileSource;
    }
}
