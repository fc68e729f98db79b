/*
 * Holds the ordered image list the parser builds by splitting the tag's files attribute on ';',
 * with one file source per trimmed part.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.List;

/**
 * A slideshow of images, shown one at a time.
 */
public class LEImageCollectionDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Stored and returned as given, not copied.
     */
    private List<FileSource> images;

    public LEImageCollectionDescription(List<FileSource> images) {
        this.images = images;
    }

    public List<FileSource> getImages() {
        return images;
    }
}
