/*
 * Turns an issue's XML document into an AVEDocument model in one pass over a DOM tree.
 * parseDocument finds the file, checks that the root tag is document and hands the root to a
 * per-call Builder. The Builder reads layouts first, then reader settings, menu bar, gallery,
 * articles with their pages and elements, and finally anchors. parseDocumentAsync runs the same
 * parse on a worker thread, or takes a document that prepareDocument left in a static map shared
 * by all controllers, and posts the outcome to the listener on the main thread. The static
 * attribute helpers supply defaults for absent attributes and throw on malformed values, which
 * fails the whole parse.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.GalleryDescription;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the reader document of an issue folder: documentInfo.proj, else documentInfo.xml (format in the README).
 * The path may also name the document file itself; the document path is then its folder.
 */
public class AVEDocumentController {

    public interface OnAVEDocumentParsedListener {
        /** On the main thread. On failure success is false and doc is an empty document on the same path. */
        void onAVEDocumentParsed(boolean success, AVEDocument doc);
    }

    /** Documents prepared after a download (see prepareDocument), each handed out once, keyed by path. */
    private static final Map<String, AVEDocument> sPrepared = new HashMap<String, AVEDocument>();

    /**
     * Used both to locate the file and as the key into the prepared map, so prepareDocument and
     * parseDocumentAsync match only on the identical string, e.g. "issue" and "issue/" are
     * different keys.
     */
    private final String path;
    /**
     * Read on the main thread when the result is posted, so a listener set on the main thread
     * before that post still receives it; while null, the result is dropped.
     */
    private OnAVEDocumentParsedListener listener;

    /** path: the issue folder (or its document file). */
    public AVEDocumentController(Context context, String path) {
        this.path = path;
    }

    public void setOnDocumentParsedListener(OnAVEDocumentParsedListener listener) {
        this.listener = listener;
    }

    /** Parses on a background thread and reports to the listener on the main thread. */
    public void parseDocumentAsync() {
        // Starts a new thread per call; two calls on one controller parse twice and report twice,
        // in whichever order they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVEDocument doc;
                boolean success;
                try {
                    // The static map is reached from worker threads and from the preparing thread,
                    // hence the lock; because remove takes the entry, a later call on the same
                    // path parses the file again.
                    synchronized (sPrepared) {
                        doc = sPrepared.remove(path);
                    }
                    if (doc == null)
                        doc = parseDocument();
                    success = true;
                } catch (Exception e) {
                    Log.w("AVEDocumentController", "Cannot parse the document of " + path, e);
                    doc = new AVEDocument(path);
                    success = false;
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final AVEDocument result = doc;
                final boolean ok = success;
                // Posting through a Handler on the main Looper moves the callback to the UI
                // thread, whichever thread ran the parse.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onAVEDocumentParsed(ok, result);
                    }
                });
            }
        }, "AVEDocumentParser").start();
    }

    /**
     * Parses the document now and keeps it for the next parseDocumentAsync on the same path, which then reports
     * it without parsing again. Throws as parseDocument does.
     */
    public AVEDocument prepareDocument() throws Exception {
        // Parses before taking the lock, so a slow parse never blocks async callers; a failure
        // throws before anything is stored.
        AVEDocument doc = parseDocument();
        synchronized (sPrepared) {
            // A second prepare on the same path replaces the earlier document, and an entry never
            // taken by parseDocumentAsync stays in the static map.
            sPrepared.put(path, doc);
        }
        return doc;
    }

    /** The document file of the path: itself when a file, else documentInfo.proj or documentInfo.xml inside it. */
    private static File findDocumentFile(String path) {
        // A path that is a file is returned as is. For a folder such as "issue", documentInfo.proj
        // is used if present; otherwise documentInfo.xml is returned even when it does not exist,
        // leaving the error to the parse.
        File file = new File(path);
        if (file.isFile())
            return file;
        File proj = new File(file, "documentInfo.proj");
        return proj.exists() ? proj : new File(file, "documentInfo.xml");
    }

    /**
     * Parses the document at once. Throws when the document file is missing or unreadable, or lacks a layout or
     * an article with pages.
     */
    public AVEDocument parseDocument() throws Exception {
        File file = findDocumentFile(path);
        // The base folder for every relative path in the document: the file's parent when the path
        // named the file, else the path itself.
        String folder = new File(path).isFile() ? file.getParent() : path;
        // A fresh builder per call, so concurrent parses share no parser object.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // throws on malformed XML without printing it
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(file).getDocumentElement();
        if (!root.getTagName().equals("document"))
            throw new IllegalArgumentException("Not a reader document: " + file);
        // A new Builder per document because it keeps per-parse state: the layout list, the
        // current article index and the first-layout flag.
        return new Builder(folder).build(root);
    }

    /** Builds one document. */
    private static class Builder {
        private final String folder;
        /**
         * Filled from the layoutDescription tags before any article is read, because each article
         * layout's ref is looked up in this list.
         */
        private final List<LayoutDescription> layouts = new ArrayList<LayoutDescription>();
        private AVEDocument doc;
        /**
         * Index of the article being built, raised after each article is stored; pages and the
         * element-to-page map take their article number from it.
         */
        private int articleIndex;
        /**
         * True only while the first layout of the current article is read; element positions are
         * recorded only then.
         */
        private boolean firstLayout;

        Builder(String folder) {
            this.folder = folder;
        }

        AVEDocument build(Element root) {
            doc = new AVEDocument(folder);
            // Document-wide settings come from root attributes with defaults. articleNavigation
            // must match a NavigationModeType constant name exactly, e.g. "SWIPE", or valueOf
            // throws and the parse fails.
            doc.setProperties(attr(root, "titleId", null), attr(root, "issueId", null), bool(root, "rightToLeftMode", false),
                    bool(root, "swipeEnabled", true), bool(root, "fadeTransitionEnable", false),
                    AVEDocument.NavigationModeType.valueOf(attr(root, "articleNavigation", "SWIPE")), integer(root, "pagingMode", 0),
                    attr(root, "summaryArticle", null));
            for (Element e : children(root, "layoutDescription")) {
                // Any orientation other than "V", including a missing one, counts as horizontal.
                int orientation = "V".equals(e.getAttribute("orientation")) ? LayoutDescription.LAYOUT_ORIENTATION_VERTICAL
                        : LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
                layouts.add(new LayoutDescription(e.getAttribute("id"), orientation, size(e)));
            }
            // Checked before articles, since every article layout must refer to one of these.
            if (layouts.isEmpty())
                throw new IllegalArgumentException("The document has no layoutDescription");
            doc.getLayoutDescriptions().addAll(layouts);
            // Must stay before the article loop: page() hands doc.getReaderSettings() to each page
            // as it is built.
            for (Element e : children(root, "readerSettings"))
                doc.setReaderSettings(new ReaderSettings(bool(e, "guidedNavigationActivated", false),
                        bool(e, "subLayoutScrollBarsAlwaysVisible", false), bool(e, "fitInBestLayout", false)));
            for (Element e : children(root, "menuBar")) {
                // Bar defaults: type 0, position 0, height 44, black, not translucent; the
                // background path is resolved against the folder, or "" when absent.
                MenuBarDescription bar = new MenuBarDescription(integer(e, "barType", 0), integer(e, "position", 0),
                        integer(e, "height", 44), color(e, "color", Color.BLACK), bool(e, "translucent", false),
                        filePath(e.getAttribute("backgroundImageFilePath")));
                for (Element item : children(e, "item")) {
                    List<Element> actions = children(item, "action");
                    // Only the first action child of an item is kept, and an item with none gets a
                    // null action. A missing backgroundFilePath stays null, while a missing
                    // imageFilePath becomes "" through filePath.
                    bar.getItems().add(new MenuBarItemDescription(integer(item, "type", 0), item.getAttribute("title"),
                            color(item, "textColor", Color.WHITE), filePath(item.getAttribute("imageFilePath")),
                            item.hasAttribute("backgroundFilePath") ? filePath(item.getAttribute("backgroundFilePath")) : null,
                            actions.isEmpty() ? null : action(actions.get(0), null)));
                }
                doc.setMenuBar(bar);
            }
            for (Element e : children(root, "gallery")) {
                List<FileSource> images = new ArrayList<FileSource>();
                // Each image tag needs a file attribute, else file() throws.
                for (Element image : children(e, "image"))
                    images.add(file(image));
                doc.setGallery(new GalleryDescription(images));
            }
            for (Element e : children(root, "article")) {
                Article article = new Article(e.getAttribute("id"));
                // Reset per article so element positions are recorded only from the first layout
                // of each article.
                firstLayout = true;
                for (Element l : children(e, "layout")) {
                    LayoutDescription description = null;
                    // Linear search of the layouts; with duplicate ids the last match wins,
                    // because the loop does not stop at the first.
                    for (LayoutDescription d : layouts)
                        if (d.getId().equals(l.getAttribute("ref")))
                            description = d;
                    if (description == null)
                        throw new IllegalArgumentException("Unknown layout ref " + l.getAttribute("ref"));
                    Layout layout = new Layout(description);
                    // Only page and spread children become pages, in document order. The current
                    // count is the new page's index in the article, e.g. the third one gets 2.
                    for (Element p : childElements(l))
                        if (p.getTagName().equals("page") || p.getTagName().equals("spread"))
                            layout.getPages().add(page(p, layout.getPages().size()));
                    article.getLayouts().add(layout);
                    firstLayout = false;
                }
                // Only the first layout must have pages; later layouts of the article may be
                // empty.
                if (article.getLayouts().isEmpty() || article.getLayouts().get(0).getPages().isEmpty())
                    throw new IllegalArgumentException("Article " + article.getId() + " has no page");
                doc.getArticles().add(article);
                // Raised after the article is stored, so the pages built inside it carry the index
                // the article holds in doc.getArticles().
                articleIndex++;
            }
            if (doc.getArticles().isEmpty())
                throw new IllegalArgumentException("The document has no article");
            // Read last. anchorType must name an AnchorType constant (default "Page"), and an
            // anchor whose name repeats an earlier one replaces it in the map.
            for (Element e : children(root, "anchor"))
                doc.getAnchors().put(e.getAttribute("name"), new Anchor(e.getAttribute("name"),
                        Anchor.AnchorType.valueOf(attr(e, "anchorType", "Page")), integer(e, "articleIndex", 0),
                        integer(e, "pageIndexInArticle", 0), attr(e, "layoutElementID", null), integer(e, "indexInLayoutElement", 0)));
            return doc;
        }

        /**
         * Builds a page or, for a spread tag, a spread whose child pages are built by recursive
         * calls with the spread's own index in the article.
         */
        private Page page(Element e, int indexInArticle) {
            Page page;
            // The label defaults to the 1-based position, e.g. the page at index 0 is labelled "1"
            // unless the tag has an index attribute.
            String label = attr(e, "index", String.valueOf(indexInArticle + 1));
            if (e.getTagName().equals("spread")) {
                Spread spread = new Spread(e.getAttribute("pageIndex"), label, size(e));
                // Sub-pages receive the spread's indexInArticle, so their default label is the
                // spread's too.
                for (Element sub : children(e, "page"))
                    spread.getPages().add(page(sub, indexInArticle));
                for (Element scene : children(e, "scene")) {
                    // Each scene id maps to the spread holding it and to its rectangle; a repeated
                    // id overwrites the earlier entry.
                    doc.getScenes().put(scene.getAttribute("id"), spread);
                    doc.getSceneRect().put(scene.getAttribute("id"), rect(scene.getAttribute("relativeFrame")));
                }
                page = spread;
            } else {
                page = new Page(e.getAttribute("pageIndex"), label, size(e));
            }
            // indexInPDF defaults to -1, pageContentMode to 0 and alignmentPosition to 4 when
            // absent.
            page.setIndexInPDF(integer(e, "indexInPDF", -1));
            page.setPosition(articleIndex, indexInArticle);
            page.setImagePaths(filePath(e.getAttribute("thumbnailFilePath")), filePath(e.getAttribute("previewFilePath")));
            page.setContentMode(integer(e, "pageContentMode", 0), integer(e, "alignmentPosition", 4));
            page.setDocumentRefs(layouts, doc.getReaderSettings());
            // Background and foreground elements go to separate lists, each in document order, and
            // each element gets this page as parent.
            for (Element b : children(e, "background"))
                for (Element le : childElements(b))
                    page.getBackgroundElements().add(element(le, page));
            for (Element b : children(e, "elements"))
                for (Element le : childElements(b))
                    page.getLayoutElements().add(element(le, page));
            return page;
        }

        /**
         * Maps one element tag to its description, then applies the shared attributes and records
         * scene and position lookups. page is null for popup content built from a menu bar item's
         * action.
         */
        private LayoutElementDescription element(Element e, Page page) {
            String tag = e.getTagName();
            LayoutElementDescription d;
            // An unknown tag throws, failing the whole parse rather than skipping the element.
            if (tag.equals("frame"))
                d = new LEFrameDescription(integer(e, "frameType", 0), color(e, "color", 0), color(e, "color1", 0),
                        color(e, "color2", 0), attr(e, "gradientDirection", "left"));
            else if (tag.equals("image"))
                d = new LEImageDescription(file(e));
            else if (tag.equals("backgroundPDF"))
                d = new LEBackgroundPDFDescription(file(e), integer(e, "pageIndex", 0));
            else if (tag.equals("webView"))
                d = new LEWebViewDescription(file(e), bool(e, "userInteractionEnable", true), bool(e, "canScroll", true),
                        bool(e, "canScale", false), bool(e, "backgroundTransparent", false),
                        e.hasAttribute("alternateImage") ? new LEImageDescription(FileSource.create(e.getAttribute("alternateImage"), folder)) : null);
            else if (tag.equals("video"))
                d = new LEVideoDescription(file(e));
            else if (tag.equals("imageCollection")) {
                List<FileSource> images = new ArrayList<FileSource>();
                // Split on ';' with each part trimmed, e.g. "a.jpg; b.jpg" gives two sources,
                // a.jpg then b.jpg.
                for (String f : e.getAttribute("files").split(";"))
                    images.add(FileSource.create(f.trim(), folder));
                d = new LEImageCollectionDescription(images);
            } else if (tag.equals("map"))
                d = new LEMapDescription(Double.parseDouble(attr(e, "latitude", "0")), Double.parseDouble(attr(e, "longitude", "0")),
                        Float.parseFloat(attr(e, "zoom", "10")), integer(e, "mapType", 1));
            else if (tag.equals("definition"))
                d = new LEDefinitionDescription(e.getAttribute("term"), e.getAttribute("definition"));
            else if (tag.equals("physicsLight"))
                d = new LEPhysicsLightDescription(attr(e, "bGroundColor", "#00000000"), bool(e, "accelerometer", false),
                        bool(e, "debugActivate", false));
            else
                throw new IllegalArgumentException("Unknown element " + tag);
            // ID stays null when absent, and that later skips the scene and position maps.
            d.setID(attr(e, "ID", null));
            if (e.hasAttribute("relativeFrame"))
                d.setRelativeFrame(rect(e.getAttribute("relativeFrame")));
            // Group ids are split on ',' and blanks are dropped, so "a, ,b" adds a and b, and a
            // missing attribute adds none.
            for (String g : e.getAttribute("groupsIDs").split(","))
                if (g.trim().length() > 0)
                    d.getGroupsIDs().add(g.trim());
            // channel defaults to -1; hidden and persistent default to false.
            d.setChannel(integer(e, "channel", -1));
            d.setHidden(bool(e, "hidden", false));
            d.setPersistent(bool(e, "persistent", false));
            if (page != null)
                d.setParentPage(page);
            // Each action child is added under its key, or "tap" when the key is absent; popup
            // content built inside the action shares this page.
            for (Element a : children(e, "action"))
                d.addAveAction(attr(a, "key", "tap"), action(a, page));
            // With several animation children, each is passed to setAnimationDescription in
            // document order. Defaults include duration 1000, autoPlay true, scale 1 and offset 0.
            for (Element a : children(e, "animation"))
                d.setAnimationDescription(new AnimationDescription(integer(a, "duration", 1000), integer(a, "delay", 0),
                        bool(a, "looped", false), bool(a, "reversed", false), bool(a, "autoPlay", true), integer(a, "easing", 0),
                        integer(a, "alphaAnimType", 0), Float.parseFloat(attr(a, "scaleX", "1")), Float.parseFloat(attr(a, "scaleY", "1")),
                        Double.parseDouble(attr(a, "offsetX", "0")), Double.parseDouble(attr(a, "offsetY", "0")), a.getAttribute("path")));
            // Lookups are recorded only for elements that have an ID and sit on a page.
            if (d.getID() != null && page != null) {
                if (e.hasAttribute("scene"))
                    doc.setSceneIdOfLayoutElement(d.getID(), e.getAttribute("scene"));
                // An element in an article's first layout gets its (article, page index) position,
                // e.g. an element on the third page of article 0 maps to (0, 2). The containsKey
                // check keeps the first position recorded, so a later use of the same id never
                // overwrites it.
                if (firstLayout && !doc.getLayoutElementByPage().containsKey(d.getID()))
                    doc.getLayoutElementByPage().put(d.getID(), new Point(page.getArticleIndex(), page.getIndexInArticle()));
            }
            return d;
        }

        /** The action of an action tag; a popup's content (its child element) belongs to page. */
        private AveActionDescription action(Element e, Page page) {
            // All attributes are copied into a map and handed, with the document folder, to
            // AveActionDescription.fromAttributes, which builds the action.
            Map<String, String> attributes = new HashMap<String, String>();
            NamedNodeMap map = e.getAttributes();
            for (int i = 0; i < map.getLength(); i++)
                attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
            AveActionDescription action = AveActionDescription.fromAttributes(attributes, folder);
            // Only the first child element becomes the popup content; any further children are
            // ignored.
            if (action instanceof AveActionShowPopup && !childElements(e).isEmpty())
                ((AveActionShowPopup) action).setContent(element(childElements(e).get(0), page));
            return action;
        }

        /** Absolute path(s) of a ';'-separated list of relative paths, "" for none. */
        private String filePath(String value) {
            // Example: "a.png; b.png" with folder issue gives "issue/a.png;issue/b.png"; each part
            // is trimmed and joined under the folder.
            if (value.length() == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (String part : value.split(";"))
                sb.append(sb.length() == 0 ? "" : ";").append(new File(folder, part.trim()).getPath());
            return sb.toString();
        }

        private FileSource file(Element e) {
            // A missing file attribute throws and fails the whole parse; the name goes with the
            // document folder to FileSource.create.
            if (!e.hasAttribute("file"))
                throw new IllegalArgumentException(e.getTagName() + " without file");
            return FileSource.create(e.getAttribute("file"), folder);
        }
    }

    /**
     * Collects direct child element nodes only, in document order, skipping text and comment nodes
     * and not descending further.
     */
    static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list;
    }

    /**
     * Filters direct children by exact tag name, so deeper tags of the same name are not found.
     */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : childElements(parent))
            if (e.getTagName().equals(tag))
                list.add(e);
        return list;
    }

    /**
     * Falls back to def only when the attribute is absent; an attribute that is present but empty
     * returns "".
     */
    static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    /**
     * Whitespace is trimmed first, e.g. " 12 " gives 12; a present but non-numeric value throws
     * NumberFormatException and fails the parse.
     */
    static int integer(Element e, String name, int def) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
    }

    static boolean bool(Element e, String name, boolean def) {
        return e.hasAttribute(name) ? Constants.parseBoolean(e.getAttribute(name)) : def;
    }

    static int color(Element e, String name, int def) {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException on text it does not recognise.
        return e.hasAttribute(name) ? Color.parseColor(e.getAttribute(name).trim()) : def;
    }

    static Constants.Size size(Element e) {
        // width and height are required: a missing one reads as "", which Double.parseDouble
        // rejects, failing the parse.
        return new Constants.Size(Double.parseDouble(e.getAttribute("width")), Double.parseDouble(e.getAttribute("height")));
    }

    static Constants.Rect rect(String value) {
        // Expects four comma-separated numbers such as "0, 0.5, 1, 0.25", each trimmed; fewer than
        // four throw ArrayIndexOutOfBoundsException.
        String[] v = value.split(",");
        return new Constants.Rect(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()),
                Double.parseDouble(v[2].trim()), Double.parseDouble(v[3].trim()));
    }
}
