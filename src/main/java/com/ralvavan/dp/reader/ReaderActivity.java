package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.cache.ReaderStateManager;
import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderQuitListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.search.SearchDialog;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;

/**
 * Reads the document of the folder in ReaderFactory.EXTRA_DOCUMENT_PATH: parses it, shows it in a ReaderView
 * under its menu bar, at EXTRA_START_LOCATION or else the place it was left, and keeps that place when left. A document that
 * can't be parsed shows an error, and the reader closes.
 */
public class ReaderActivity extends Activity implements AVEDocumentController.OnAVEDocumentParsedListener, ReaderQuitListener,
        MenuBar.MenuBarListener, MenuBar.MenuItemFactory, ReaderViewAbs.PageListener {

    /** The menu bar item type of the full-text search. */
    public static final int MENU_ITEM_SEARCH = 10;
    /** The menu bar item type of the clipping tool. */
    public static final int MENU_ITEM_CLIP = 14;

    private FrameLayout frame;
    private ReaderView readerView;
    private MenuBar menuBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        setContentView(frame);

        AVEDocumentController controller = new AVEDocumentController(this, getIntent().getStringExtra(ReaderFactory.EXTRA_DOCUMENT_PATH));
        controller.setOnDocumentParsedListener(this);
        controller.parseDocumentAsync();
    }

    @Override
    public void onAVEDocumentParsed(boolean success, AVEDocument doc) {
        if (isFinishing()) {
            return;
        }
        if (!success) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error),
                getString(R.string.afdpreader_error_document_unreadable), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            return;
        }

        readerView = new ReaderView(this, doc);
        frame.addView(readerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DispatchListenersManager.getInstance().addListener(ReaderQuitListener.class, this);

        menuBar = new MenuBar(this, MenuBar.LayoutType.DEFAULT_LAYOUT, doc.getMenuBar(), this, this, !doc.isRightToLeftMode());
        int color = doc.getMenuBar().getColor();
        if (doc.getMenuBar().getBarType() != 2) {
            menuBar.setBackgroundMenuColor(Color.red(color), Color.green(color), Color.blue(color));
        }
        frame.addView(menuBar, menuBar.createLayoutParams());
        readerView.addPageListener(this);

        ReaderLocation place = (ReaderLocation)getIntent().getSerializableExtra(ReaderFactory.EXTRA_START_LOCATION);
        if (place == null) {
            place = ReaderStateManager.getSavedLocation(this, doc);
        }
        if (place != null) {
            readerView.goToLocation(place, false);
        }
        menuBar.isAtArticle(readerView.getCurrentArticleIndex());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null) {
            readerView.persistReadingState();
            // the next reader is built before this one's onDestroy: release the process-wide parts now
            if (isFinishing()) {
                readerView.destroy();
                readerView = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        DispatchListenersManager.getInstance().removeListener(ReaderQuitListener.class, this);
        if (readerView != null) {
            readerView.destroy();
            readerView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (readerView != null && readerView.isAnimationRequest(requestCode)) {
            readerView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Closes this reader; a reader opened from another document opens that one again.
     */
    @Override
    public void onQuitCurrentReaderRequest() {
        DocumentHistoryEntry from = (DocumentHistoryEntry)getIntent().getSerializableExtra(ReaderFactory.EXTRA_HISTORY_ENTRY);
        if (from != null) {
            new ReaderFactory(this, from.getDocumentPath()).start(new IReaderFactory.EventsListener() {
                @Override
                public void onDocTypeDetermined(Object intent) {
                    startActivity((Intent)intent);
                }

                @Override
                public void onDocTypeDeterminationException(Exception e) {
                }
            });
        }
        finish();
    }

    /**
     * A reader opened from another one replaces it (AveActionController), so none is open above
     * this one; the action controller then shows the summary.
     */
    @Override
    public void onQuitNestedReadersRequest() {
    }

    @Override
    public void onQuitAllReadersRequest() {
        finish();
    }

    /**
     * Item MENU_ITEM_SEARCH opens the search, MENU_ITEM_CLIP cuts a clip of the page shown; any
     * item runs its action.
     */
    @Override
    public void onMenuAction(View view, int type, AveActionDescription action) {
        if (type == MENU_ITEM_SEARCH) {
            new SearchDialog(this, readerView).show();
        }
        if (type == MENU_ITEM_CLIP) {
            readerView.clipCurrentPage();
        }
        if (action != null) {
            readerView.getAveActionController().performAction(view, action);
        }
    }

    /**
     * The label of the page shown.
     */
    @Override
    public String getPageLabelDisplay() {
        Page page = readerView.getAVEDocument().getPage(this, readerView.getCurrentArticleIndex(), readerView.getCurrentPageIndex());
        return page != null ? page.getIndex() : null;
    }

    /**
     * Items 11 to 13 are views of the host; this reader has none.
     */
    @Override
    public View createView(int type) {
        return null;
    }

    @Override
    public void onPageSelected(ReaderViewAbs reader, int articleIndex, int pageIndex, boolean animated, ReaderViewAbs.NavigationType navigationType) {
        menuBar.isAtArticle(articleIndex);
    }
}
