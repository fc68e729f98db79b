package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages shown side by side (in landscape) as one page of the layout. Its background elements hold one entry per
 * sub-page, in order.
 */
public class Spread extends Page {
    private static final long serialVersionUID = 1L;

    private List<Page> pages = new ArrayList<Page>();

    public Spread(String pageIndex, String index, Constants.Size size) {
        super(pageIndex, index, size);
    }

    public List<Page> getPages() {
        return pages;
    }

    /** Position of page among the sub-pages, -1 if not one of them. */
    public int getIndexForPage(Page page) {
        return pages.indexOf(page);
    }
}
