/*
 * Builds the search index for a document on a background Task run on PdfContainer's executor. The
 * key is the MD5 hash of the document path. The document row is found or created, and unless it is
 * already marked indexed, every PDF background of every spread page, in every layout of every
 * article, has its text extracted and stored. Paths are stored relative to the document. The
 * document is marked indexed only after all loops finish. An exception leaves it unmarked, so a
 * later run repeats the walk while hasPage skips pages already stored.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.Task;

import java.io.File;

public class SearchIndexer
{
    protected Context context;
    protected SearchDatabase database;
    protected Thread indexingThread;

    /**
     * The database is opened as writable right away, before any indexing or deletion is queued.
     */
    public SearchIndexer(Context context)
    {
        this.context = context;
        database = new SearchDatabase(this.context);
        database.openDatabase();
    }

    public void indexDocument(final AVEDocument document)
    {
        final String documentKey = MD5.getHashString(document.getDocumentPath());
        if (indexingThread==null)
        {
            new Task<Object, Object>(null)
            {

                @Override
                public Object doInBackground()
                {
                    // currentThreadTimeMillis counts this thread's CPU time, not wall-clock time.
                    long time = SystemClock.currentThreadTimeMillis();
                    IndexedDocument doc = database.findDocument(documentKey);
                    if (doc == null)
                    {
                        doc = database.insertDocument(documentKey, document.getDocumentPath());
                    }
                    // Documents already marked indexed skip the walk, and only the timing log
                    // runs.
                    if (doc!=null && !doc.indexed)
                    {
                        try
                        {


                            for (Article article : document.getArticles())
                            {
                                for (Layout layout : article.getLayouts())
                                {
                                    for (Page page : layout.getPages()) {
                                        // Counts the PDF backgrounds within one page, so a spread
                                        // with two PDF halves gives 0 and 1. The count is stored
                                        // as SpreadIndex and also picks the thumbnail part.
                                        int pdfIndex = 0;
                                        // Pages that are not Spread instances are never indexed.
                                        if (page instanceof Spread) {
                                            for (LayoutElementDescription element : page.getBackgroundElements()) {
                                                if (element instanceof LEBackgroundPDFDescription) {
                                                    if (page instanceof Spread) {

                                                        // The layout code is "V" for vertical orientation
                                                        // and "H" otherwise, the same rule that
                                                        // orientationStr uses below.
                                                        if (!database.hasPage(documentKey, page.getArticleIndex(), layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL ? "V" : "H", page.getIndexInArticle(), pdfIndex)) {

                                                            String path = ((LEBackgroundPDFDescription) element).getFileSource().getAbsoluteFilePath();

                                                            // getPageText reads from whatever file the singleton
                                                            // last opened, so open must come first.
                                                            PdfContainer.getInstance().open(path);

                                                            int pdfPageIndex = ((LEBackgroundPDFDescription) element).getPageIndex();
                                                            String content = PdfContainer.getInstance().getPageText(pdfPageIndex);

                                                            // Pages without text get no row, so hasPage stays
                                                            // false for them and every run opens them again.
                                                            if (!TextUtils.isEmpty(content)) {
                                                                String thumbPath = page.getThumbnailFilePath();
                                                                if (!TextUtils.isEmpty(thumbPath)) {
                                                                    // A semicolon list holds one thumbnail per PDF half,
                                                                    // so "a.jpg;b.jpg" with pdfIndex 1 gives "b.jpg".
                                                                    // When pdfIndex is out of range, the whole string is
                                                                    // kept.
                                                                    if (thumbPath.contains(";")) {
                                                                        String[] splitThumb = thumbPath.split(";");
                                                                        if (pdfIndex < splitThumb.length) {
                                                                            thumbPath = splitThumb[pdfIndex];
                                                                        }
                                                                    }
                                                                    // The page's paths are absolute; the index keeps them
                                                                    // relative to the document, as the PDF's.
                                                                    thumbPath = new File(document.getDocumentPath()).toURI().relativize(new File(thumbPath).toURI()).getPath();
                                                                }
                                                                String orientationStr = "H";
                                                                if (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL) {
                                                                    orientationStr = "V";
                                                                }

                                                                // Stores the PDF path relative to the document, the
                                                                // caption for this PDF half, the page index inside
                                                                // the PDF, and the extracted text.
                                                                database.insertPage(documentKey, page.getArticleIndex(), orientationStr, page.getIndexInArticle(), pdfIndex, ((LEBackgroundPDFDescription) element).getFileSource().getRelativePath(), thumbPath, SpreadHelper.getPageCaptionForDisplay(page, pdfIndex), pdfPageIndex, content);
                                                            }
                                                        }
                                                    }
                                                    // Increments for every PDF background, including
                                                    // ones already stored or empty, so indexes stay the
                                                    // same across runs.
                                                    pdfIndex++;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only when no exception was thrown. The stored path is left
                            // unchanged.
                            database.updateDocument(documentKey, null, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    // Logs the elapsed CPU milliseconds at error level under the tag "Debug".
                    Log.e("Debug", ">>> Time to index Document " + (SystemClock.currentThreadTimeMillis() - time));
                    return null;
                }

                @Override
                public void postExecute(Object o)
                {

                }
            }.executeOnExecutor(PdfContainer.getExecutor());
        }
    }

    /**
     * Takes the document path and hashes it the same way indexDocument does, so callers must pass
     * the path rather than a key.
     */
    public void deleteDocument(final String documentKey)
    {
        new Task<Object, Object>(null)
        {

            @Override
            public Object doInBackground()
            {
                String key = MD5.getHashString(documentKey);
                database.deleteDocument(key);
                return null;
            }

            @Override
            public void postExecute(Object o)
            {

            }
        }.executeOnExecutor(PdfContainer.getExecutor());
    }
}
