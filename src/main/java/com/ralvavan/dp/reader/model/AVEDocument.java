package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gui.MenuBarDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reader document as parsed from an issue folder by AVEDocumentController: articles with their pages per layout,
 * anchors, scenes, menu bar and reader settings.
 */
public class AVEDocument {

    public enum NavigationModeType { NONE, SWIPE, SCROLL }

    private String documentPath;
    private String titleId;
    private String issueId;
    private boolean rightToLeftMode;
    private boolean swipeEnabled = true;
    private boolean fadeTransitionEnable;
    private NavigationModeType articleNavigation = NavigationModeType.SWIPE;
    private int pagingMode;
    private String summaryArticle;
    private List<LayoutDescription> layoutDescriptions = new ArrayList<LayoutDescription>();
    private List<Article> articles = new ArrayList<Article>();
    private Map<String, Anchor> anchors = new HashMap<String, Anchor>();
    private Map<String, Spread> scenes = new HashMap<String, Spread>();
    private Map<String, Constants.Rect> sceneRect = new HashMap<String, Constants.Rect>();
    private Map<String, String> sceneIdOfLayoutElement = new HashMap<String, String>();
    private Map<String, Point> layoutElementByPage = new HashMap<String, Point>();
    private ReaderSettings readerSettings = new ReaderSettings(false, false, false);
    private MenuBarDescription menuBar = new MenuBarDescription(0, 0, 44, 0, false, "");
    private GalleryDescription gallery;

    /**
     * An empty document on folder documentPath, which the parser fills.
     */
    public AVEDocument(String documentPath) {
        this.documentPath = documentPath;
        this.titleId = this.issueId = new File(documentPath).getName();
    }

    /** Set by the parser; null ids keep the folder name, a null summary article means the first one. */
    public void setProperties(String titleId, String issueId, boolean rightToLeftMode, boolean swipeEnabled,
            boolean fadeTransitionEnable, NavigationModeType articleNavigation, int pagingMode, String summaryArticle) {
        if (titleId != null)
            this.titleId = titleId;
        if (issueId != null)
            this.issueId = issueId;
        this.rightToLeftMode = rightToLeftMode;
        this.swipeEnabled = swipeEnabled;
        this.fadeTransitionEnable = fadeTransitionEnable;
        this.articleNavigation = articleNavigation;
        this.pagingMode = pagingMode;
        this.summaryArticle = summaryArticle;
    }

    public List<LayoutDescription> getLayoutDescriptions() {
        return layoutDescriptions;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        this.readerSettings = readerSettings;
    }

    public void setMenuBar(MenuBarDescription menuBar) {
        this.menuBar = menuBar;
    }

    public void setGallery(GalleryDescription gallery) {
        this.gallery = gallery;
    }

    public void setSceneIdOfLayoutElement(String layoutElementId, String sceneId) {
        sceneIdOfLayoutElement.put(layoutElementId, sceneId);
    }

    /** The issue folder. */
    public String getDocumentPath() {
        return documentPath;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getIssueId() {
        return issueId;
    }

    public boolean isRightToLeftMode() {
        return rightToLeftMode;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean hasFadeTransitionEnable() {
        return fadeTransitionEnable;
    }

    public NavigationModeType getArticleNavigation() {
        return articleNavigation;
    }

    /** 1 turns paging off. */
    public int getPagingMode() {
        return pagingMode;
    }

    public ReaderSettings getReaderSettings() {
        return readerSettings;
    }

    public MenuBarDescription getMenuBar() {
        return menuBar;
    }

    /** The document's gallery, null when it has none. */
    public GalleryDescription getGallery() {
        return gallery;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public Article getArticle(int index) {
        return articles.get(index);
    }

    /** Index of the article with that id, -1 if none. */
    public int getIndexForArticle(String articleId) {
        for (int i = 0; i < articles.size(); i++)
            if (articles.get(i).getId().equals(articleId))
                return i;
        return -1;
    }

    /** The summary (table of contents) article, the first one unless the document names another. */
    public int getIndexForSummaryArticle() {
        int index = summaryArticle == null ? -1 : getIndexForArticle(summaryArticle);
        return index == -1 ? 0 : index;
    }

    /** The page, or null when there is no such article or page. */
    public Page getPage(Context context, int articleIndex, int indexInArticle) {
        if (articleIndex < 0 || articleIndex >= articles.size())
            return null;
        return articles.get(articleIndex).getPage(context, indexInArticle);
    }

    public boolean isAvailableHLayout() {
        return LayoutDescription.findByOrientation(layoutDescriptions, LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL) != null;
    }

    public boolean isAvailableVLayout() {
        return LayoutDescription.findByOrientation(layoutDescriptions, LayoutDescription.LAYOUT_ORIENTATION_VERTICAL) != null;
    }

    public LayoutDescription getBestLayout(Context context) {
        return LayoutDescription.getBest(context, layoutDescriptions);
    }

    /** The page (or sub-page of a spread) of the best layout whose id is pageId, or null. */
    public Page getPageWithPageId(Context context, String pageId) {
        LayoutDescription best = getBestLayout(context);
        for (Article article : articles) {
            Layout layout = article.getLayout(best);
            if (layout == null)
                continue;
            for (Page page : layout.getPages()) {
                if (page.getPageIndex().equals(pageId))
                    return page;
                if (page instanceof Spread)
                    for (Page sub : ((Spread) page).getPages())
                        if (sub.getPageIndex().equals(pageId))
                            return sub;
            }
        }
        return null;
    }

    /** Index of the article holding page pdfIndex of the issue PDF (first layout), -1 if none. */
    public int getIndexArticleFromPageIndexAVEPDF(int pdfIndex) {
        for (int i = 0; i < articles.size(); i++) {
            List<Layout> layouts = articles.get(i).getLayouts();
            if (layouts.isEmpty())
                continue;
            for (Page page : layouts.get(0).getPages()) {
                if (page.getIndexInPDF() == pdfIndex)
                    return i;
                if (page instanceof Spread)
                    for (Page sub : ((Spread) page).getPages())
                        if (sub.getIndexInPDF() == pdfIndex)
                            return i;
            }
        }
        return -1;
    }

    public Anchor getAnchor(String name) {
        return anchors.get(name);
    }

    public Map<String, Anchor> getAnchors() {
        return anchors;
    }

    /** Scene id to the spread showing it. */
    public Map<String, Spread> getScenes() {
        return scenes;
    }

    /** Scene id to its rect, in fractions of its spread. */
    public Map<String, Constants.Rect> getSceneRect() {
        return sceneRect;
    }

    public String getSceneIdOfLayoutElement(String layoutElementId) {
        return sceneIdOfLayoutElement.get(layoutElementId);
    }

    /** Element id to (article index, page index in article), first layout. */
    public Map<String, Point> getLayoutElementByPage() {
        return layoutElementByPage;
    }

    /** The first element (or background) with that id in any layout, or null. */
    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        for (Article article : articles)
            for (Layout layout : article.getLayouts())
                for (Page page : layout.getPages()) {
                    for (LayoutElementDescription d : page.getLayoutElements())
                        if (id.equals(d.getID()))
                            return d;
                    for (LayoutElementDescription d : page.getBackgroundElements())
                        if (id.equals(d.getID()))
                            return d;
                }
        return null;
    }

    /** Absolute path of a file source (a URL is returned as it is). */
    public String getPathForFileSource(FileSource fileSource) {
        if (fileSource.getAbsoluteFilePath() != null)
            return fileSource.getAbsoluteFilePath();
        if (fileSource.getType() == Constants.FileSourceType.URL)
            return fileSource.getRelativePath();
        return new File(documentPath, fileSource.getRelativePath()).getPath();
    }
}
