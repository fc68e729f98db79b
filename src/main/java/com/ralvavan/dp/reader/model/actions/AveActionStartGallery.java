package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Opens the document gallery: mode 1 fullscreen list, 2 detail, else grid; starting at image imageStarter. (type 825)
 */
public class AveActionStartGallery extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int mode;
    private int imageStarter;

    public AveActionStartGallery() {
        super(825);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        mode = getInt(a, "mode", 0);
        imageStarter = getInt(a, "imageStarter", 0);
    }

    public int getMode() {
        return mode;
    }

    public int getImageStarter() {
        return imageStarter;
    }
}
