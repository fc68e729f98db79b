package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.List;

/**
 * The document's gallery (its gallery tag): images in order. GalleryManager holds it for the gallery screens.
 */
public class GalleryDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FileSource> images;

    public GalleryDescription(List<FileSource> images) {
        this.images = images;
    }

    public List<FileSource> getImages() {
        return images;
    }
}
