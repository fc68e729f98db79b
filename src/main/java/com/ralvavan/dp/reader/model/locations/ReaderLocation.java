package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place in a document that the reader can go to.
 */
public abstract class ReaderLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Sets the place from its text form, as each subclass writes it. */
    public abstract void setLocation(String location);
}
