/*
 * Pairs one layout description with an article's pages in that layout. getPages returns the stored
 * list itself, so pages are added to it in place and their order is the reading order.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article in one layout (orientation) of the document.
 */
public class Layout implements Serializable {
    private static final long serialVersionUID = 1L;

    private LayoutDescription layoutDescription;
    private List<Page> pages = new ArrayList<Page>();

    public Layout(LayoutDescription layoutDescription) {
        this.layoutDescription = layoutDescription;
    }

    public LayoutDescription getLayoutDescription() {
        return layoutDescription;
    }

    public List<Page> getPages() {
        return pages;
    }
}
