/*
 * One search hit, holding the document key, page coordinates, paths and display text that
 * SearchEngine.readResults fills in, with getters for callers. getLocation creates one
 * PagePositionLocation on first use and reuses it afterwards.
 */
package com.ralvavan.dp.reader.engine.search;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

    String documentKey;
    int articleNumber, pageNumber, spreadIndex;
    String pdfPath;
    int pdfPageIndex;
    String previewPath;
    String layoutCode;
    String content;
    String pageCaption;
    List tags = new ArrayList();

    public String getDocumentKey() {
        return documentKey;
    }

    public int getArticleNumber() {
        return articleNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getSpreadIndex() {
        return spreadIndex;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public int getPdfPageIndex() {
        return pdfPageIndex;
    }

    /**
     * Later calls update the same object with "article/spread/page", for example "2/0/5", so every
     * caller shares one location instance.
     */
    public ReaderLocation getLocation() {
        if (location == null) {
            location = new PagePositionLocation(articleNumber, spreadIndex, pageNumber);
        } else {
            location.setLocation(String.format("%d/%d/%d", articleNumber, spreadIndex, pageNumber));
        }
        return location;
    }

    private ReaderLocation location;
}
