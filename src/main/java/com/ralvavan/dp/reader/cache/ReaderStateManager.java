package com.ralvavan.dp.reader.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

/**
 * The place each document was left at, as "article/spread/page" keyed by its folder, so that the
 * reader opens it there again.
 */
public class ReaderStateManager {

    private static SharedPreferences sPreferences;

    private static synchronized SharedPreferences preferences(Context context) {
        if (sPreferences == null) {
            sPreferences = context.getApplicationContext().getSharedPreferences("reader_state", Context.MODE_PRIVATE);
        }
        return sPreferences;
    }

    public static synchronized void release() {
        sPreferences = null;
    }

    public static void saveState(ReaderView readerView, AVEDocument document) {
        String location = readerView.getCurrentArticleIndex() + "/" + readerView.getCurrentPageIndex() + "/"
            + readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread();
        preferences(readerView.getContext()).edit().putString(document.getDocumentPath(), location).apply();
    }

    /**
     * The saved place of the document, or null when it was never left.
     */
    public static PagePositionLocation getSavedLocation(Context context, AVEDocument document) {
        String saved = preferences(context).getString(document.getDocumentPath(), null);
        if (saved == null) {
            return null;
        }
        PagePositionLocation location = new PagePositionLocation(0, 0, 0);
        location.setLocation(saved);
        return location;
    }
}
