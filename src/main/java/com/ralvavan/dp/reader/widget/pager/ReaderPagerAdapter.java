/*
 * BaseAdapter that, for each article, builds a fresh vertical Pager over that article's pages in
 * the document's best layout. Each listener registered here is copied into a pager as getView
 * builds it, so only pagers built after a listener was added receive it. Each pager gets an inner
 * adapter that wraps one page in a new LayoutPagerPage.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.PageChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles of a document, one item each: the vertical pager of the article's pages in the document's best
 * layout. Its listeners are given to each of these pagers.
 */
public class ReaderPagerAdapter extends BaseAdapter {

    private final AVEDocument document;
    private final List<PageChangeListener> pageChangeListeners = new ArrayList<PageChangeListener>();
    private final List<PagerLayout.SwipeListener> swipeListeners = new ArrayList<PagerLayout.SwipeListener>();

    public ReaderPagerAdapter(AVEDocument document) {
        this.document = document;
    }

    public void addPageChangeListener(PageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void addSwipeListener(PagerLayout.SwipeListener listener) {
        swipeListeners.add(listener);
    }

    @Override
    public int getCount() {
        return document.getArticles().size();
    }

    @Override
    public Object getItem(int position) {
        return document.getArticles().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is not reused: every call builds a new pager, and its inner adapter builds new
     * page views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the article has no layout of that kind, the pager is built over an empty page list.
        Layout layout = document.getArticles().get(position).getLayout(document.getBestLayout(parent.getContext()));
        final List<Page> pages = layout != null ? layout.getPages() : new ArrayList<Page>();
        // With swiping off in the document the pager gets navigation mode NONE; otherwise it gets
        // the document's article navigation mode.
        Pager pager = new Pager(parent.getContext(), document.isSwipeEnabled() ? document.getArticleNavigation() : AVEDocument.NavigationModeType.NONE);
        pager.setPagerType(PagerType.PagerPage);
        pager.setOrientation(LinearLayout.VERTICAL);
        // The listeners are copied at this moment; later additions to the adapter do not reach
        // this pager.
        for (PageChangeListener l : pageChangeListeners)
            pager.addPageChangeListener(l);
        for (PagerLayout.SwipeListener l : swipeListeners)
            pager.addSwipeListener(l);
        pager.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object getItem(int position) {
                return pages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutPagerPage page = new LayoutPagerPage(parent.getContext());
                page.createLayoutContainer();
                page.setPage(pages.get(position));
                return page;
            }
        }, true);
        return pager;
    }
}
