package com.ralvavan.dp.reader.model.locations;

/**
 * The anchor with the given id; the text form is the id.
 */
public class AnchorLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String anchorName;

    public AnchorLocation(String anchorName) {
        this.anchorName = anchorName;
    }

    @Override
    public void setLocation(String location) {
        anchorName = location;
    }

    public String getAnchorName() {
        return anchorName;
    }
}
