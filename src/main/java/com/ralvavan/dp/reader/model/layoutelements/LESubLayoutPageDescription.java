/*
 * A Page that uses one pageIndex string as both its index and its label, and adds the scroll axis.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;

/**
 * The scrolling page inside a sub-layout element, vertical or horizontal.
 */
public class LESubLayoutPageDescription extends Page {
    private static final long serialVersionUID = 1L;

    private boolean vertical;

    public LESubLayoutPageDescription(String pageIndex, Constants.Size size, boolean vertical) {
        // The same string is passed as index and label, so the sub-page's label is its index.
        super(pageIndex, pageIndex, size);
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }
}
