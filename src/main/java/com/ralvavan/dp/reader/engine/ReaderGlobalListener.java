package com.ralvavan.dp.reader.engine;

import android.util.Log;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's listeners for the whole document: the playback listeners put on each media element
 * and the layout listeners put on each sub-layout when they are created, and the page and web
 * events of the reader.
 */
public class ReaderGlobalListener {

    private final List<LayoutElementMedia.PlaybackListener> mediaListeners = new ArrayList<>();
    private final List<LESubLayout.LayoutListener> subLayoutListeners = new ArrayList<>();

    public Iterable<LayoutElementMedia.PlaybackListener> getMediaListeners() {
        return mediaListeners;
    }

    public Iterable<LESubLayout.LayoutListener> getSubLayoutListeners() {
        return subLayoutListeners;
    }

    public void onPageSelected(LayoutContainer layoutContainer, int articleIndex, int pageIndex) {
        Log.d("ReaderGlobalListener", "page selected " + articleIndex + "/" + pageIndex);
    }

    public void onWebOpened(LayoutElement<?> layoutElement, AveActionGoToWeb action) {
        Log.d("ReaderGlobalListener", "web opened " + action.getUrl());
    }

    /**
     * Drops every listener when the reader goes.
     */
    public void unregister(ReaderView readerView) {
        mediaListeners.clear();
        subLayoutListeners.clear();
    }
}
