package com.ralvavan.dp.reader.model;

/**
 * Page captions for display.
 */
public class SpreadHelper {

    /** The label of sub-page subIndex of a spread, else the page's own label. */
    public static String getPageCaptionForDisplay(Page page, int subIndex) {
        if (page instanceof Spread) {
            Spread spread = (Spread) page;
            if (subIndex >= 0 && subIndex < spread.getPages().size())
                return spread.getPages().get(subIndex).getIndex();
        }
        return page.getIndex();
    }
}
