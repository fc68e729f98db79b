package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of an article layout: its id (pageIndex), display label (index), size, images and elements.
 * The background elements (PDF page, page image) are drawn under the layout elements.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pageIndex;
    private String index;
    private int indexInPDF = -1;
    private Constants.Size size;
    private int articleIndex;
    private int indexInArticle;
    private String thumbnailFilePath = "";
    private String previewFilePath = "";
    private int pageContentMode;
    private int alignmentPosition = 4;
    private List<LayoutElementDescription> layoutElements = new ArrayList<LayoutElementDescription>();
    private List<LayoutElementDescription> backgroundElements = new ArrayList<LayoutElementDescription>();
    private List<LayoutDescription> refLayouts = new ArrayList<LayoutDescription>();
    private ReaderSettings readerSettings;

    public Page(String pageIndex, String index, Constants.Size size) {
        this.pageIndex = pageIndex;
        this.index = index;
        this.size = size;
    }

    /** The page id. */
    public String getPageIndex() {
        return pageIndex;
    }

    /** The label shown for the page. */
    public String getIndex() {
        return index;
    }

    public int getIndexInPDF() {
        return indexInPDF;
    }

    public void setIndexInPDF(int indexInPDF) {
        this.indexInPDF = indexInPDF;
    }

    public Constants.Size getSize() {
        return size;
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    public int getIndexInArticle() {
        return indexInArticle;
    }

    /** Set by the parser. */
    public void setPosition(int articleIndex, int indexInArticle) {
        this.articleIndex = articleIndex;
        this.indexInArticle = indexInArticle;
    }

    /** Absolute path, "" when none; ';' separates one image per sub-page. */
    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    /** Absolute path, "" when none; ';' separates one image per sub-page. */
    public String getPreviewFilePath() {
        return previewFilePath;
    }

    public void setImagePaths(String thumbnailFilePath, String previewFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
        this.previewFilePath = previewFilePath;
    }

    public int getPageContentMode() {
        return pageContentMode;
    }

    /** Position of the content in a 3x3 grid, 0 top-left to 8 bottom-right (4 centre). */
    public int getAlignmentPosition() {
        return alignmentPosition;
    }

    public void setContentMode(int pageContentMode, int alignmentPosition) {
        this.pageContentMode = pageContentMode;
        this.alignmentPosition = alignmentPosition;
    }

    public List<LayoutElementDescription> getLayoutElements() {
        return layoutElements;
    }

    public List<LayoutElementDescription> getBackgroundElements() {
        return backgroundElements;
    }

    public ReaderSettings getReaderSettings() {
        return readerSettings;
    }

    /** Set by the parser: the document's layouts and settings. */
    public void setDocumentRefs(List<LayoutDescription> refLayouts, ReaderSettings readerSettings) {
        this.refLayouts = refLayouts;
        this.readerSettings = readerSettings;
    }

    public LayoutDescription getBestLayout(Context context) {
        return LayoutDescription.getBest(context, refLayouts);
    }

    /** The document layout with that orientation, or null. */
    public LayoutDescription findRefLayoutByOrientation(int orientation) {
        return LayoutDescription.findByOrientation(refLayouts, orientation);
    }
}
