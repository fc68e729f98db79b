package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.PageChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the reader's top view: holds the document and the selected article, and tells its page
 * listeners each page the pagers arrive at.
 */
public abstract class ReaderViewAbs extends FrameLayout implements PageChangeListener {

    /** How the selected page was reached: by a swipe gesture, or by a jump from code. */
    public enum NavigationType {
        SWIPE, JUMP
    }

    /** Told each page that becomes current. */
    public interface PageListener {
        void onPageSelected(ReaderViewAbs reader, int articleIndex, int pageIndex, boolean animated, NavigationType navigationType);
    }

    protected AVEDocument document;

    protected int selectedArticleIndex;

    private final List<PageListener> pageListeners = new ArrayList<>();

    public ReaderViewAbs(Context context, AVEDocument document) {
        super(context);
        this.document = document;
    }

    public abstract int getCurrentArticleIndex();

    public abstract int getCurrentPageIndex();

    /**
     * A pager reports the index it arrived at. A gesture receiver is given when a swipe brought it
     * there.
     */
    @Override
    public void isAtIndex(Pager pager, int articleIndex, GestureReceiver type) {
        selectedArticleIndex = getCurrentArticleIndex();
        notifyPageSelected(selectedArticleIndex, getCurrentPageIndex(), type != null, type != null ? NavigationType.SWIPE : NavigationType.JUMP);
    }

    /**
     * Listeners may remove themselves while being told.
     */
    protected void notifyPageSelected(int articleIndex, int pageIndex, boolean animated, NavigationType navigationType) {
        for (PageListener l : new ArrayList<>(pageListeners)) {
            l.onPageSelected(this, articleIndex, pageIndex, animated, navigationType);
        }
    }

    public void addPageListener(PageListener listener) {
        if (!pageListeners.contains(listener)) {
            pageListeners.add(listener);
        }
    }

    public void removePageListener(PageListener listener) {
        pageListeners.remove(listener);
    }

    /**
     * Closes the activity that shows the reader.
     */
    public void closeActivity() {
        ((Activity)getContext()).finish();
    }

    /**
     * A tilt-driven element is running: the screen keeps its orientation meanwhile.
     */
    public void onAccelerometerStarted() {
        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void onAccelerometerStopped() {
        ReaderView.setOrientationForDocument((Activity)getContext(), document);
    }
}
