package com.ralvavan.dp.reader.model.locations;

/**
 * The layout element with the given id; the text form is the id.
 */
public class ElementLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String elementID;

    public ElementLocation(String elementID) {
        this.elementID = elementID;
    }

    @Override
    public void setLocation(String location) {
        elementID = location;
    }

    public String getElementID() {
        return elementID;
    }
}
