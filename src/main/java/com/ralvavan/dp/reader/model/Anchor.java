/*
 * Holds a named place in the document as values fixed by the constructor, since there are no
 * setters; it is Serializable so an anchor can be stored or passed whole.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named place in the document: a page of an article, a marker of a sub-layout, or an index in an image
 * collection.
 */
public class Anchor implements Serializable {
    /**
     * A fixed serial version keeps serialized anchors readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public enum AnchorType { Page, SublayoutMarker, ImgCollectionContentIndex }

    private String name;
    private AnchorType anchorType;
    private int articleIndex;
    private int pageIndexInArticle;
    /**
     * Id of the element the anchor points into, used by the sub-layout marker and image collection
     * kinds.
     */
    private String layoutElementID;
    /**
     * Position inside that element, such as the content index of an image collection.
     */
    private int indexInLayoutElement;

    public Anchor(String name, AnchorType anchorType, int articleIndex, int pageIndexInArticle, String layoutElementID,
            int indexInLayoutElement) {
        this.name = name;
        this.anchorType = anchorType;
        this.articleIndex = articleIndex;
        this.pageIndexInArticle = pageIndexInArticle;
        this.layoutElementID = layoutElementID;
        this.indexInLayoutElement = indexInLayoutElement;
    }

    public String getName() {
        return name;
    }

    public AnchorType getAnchorType() {
        return anchorType;
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    public int getPageIndexInArticle() {
        return pageIndexInArticle;
    }

    public String getLayoutElementID() {
        return layoutElementID;
    }

    public int getIndexInLayoutElement() {
        return indexInLayoutElement;
    }
}
