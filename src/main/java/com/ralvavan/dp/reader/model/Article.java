package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article: its pages, once for each layout of the document.
 */
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private List<Layout> layouts = new ArrayList<Layout>();

    public Article(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    /** The article's layout for that description, or null. */
    public Layout getLayout(LayoutDescription description) {
        for (Layout layout : layouts)
            if (layout.getLayoutDescription() == description)
                return layout;
        return null;
    }

    /** Page indexInArticle of the layout that fits the screen best, or null. */
    public Page getPage(Context context, int indexInArticle) {
        List<LayoutDescription> descriptions = new ArrayList<LayoutDescription>();
        for (Layout layout : layouts)
            descriptions.add(layout.getLayoutDescription());
        Layout layout = getLayout(LayoutDescription.getBest(context, descriptions));
        if (layout == null || indexInArticle < 0 || indexInArticle >= layout.getPages().size())
            return null;
        return layout.getPages().get(indexInArticle);
    }

    /** Number of pages (a spread counts once) in the article's first layout. */
    public int getNbrTotalPages() {
        return layouts.isEmpty() ? 0 : layouts.get(0).getPages().size();
    }
}
