package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Goes to a page: by page id (or anchor name), else by article id and page index, else by PDF page index. (type 801)
 */
public class AveActionGoToArticle extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String singlePageId;
    private String articleID;
    private int pageIndex;

    public AveActionGoToArticle() {
        super(801);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        singlePageId = get(a, "singlePageId", null);
        articleID = get(a, "articleID", null);
        pageIndex = getInt(a, "pageIndex", 0);
    }

    public String getSinglePageId() {
        return singlePageId;
    }

    public String getArticleID() {
        return articleID;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
