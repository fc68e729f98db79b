package com.ralvavan.dp.reader.engine.navigation;

/**
 * What a pager's items are: the articles of a document, or the pages of an article.
 */
public enum PagerType {
    PagerArticle, PagerPage
}
