/*
 * Runs full-text searches over the pages that SearchIndexer stored. openIndex must set opened
 * before search does anything. search turns the user's text into a match expression and filters
 * rows by IssueId, which it sets to the MD5 hash of the document path. readResults then turns each
 * row into a SearchResult with absolute paths and a page caption. The last search text is kept in
 * a static field for all instances.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.utils.crypto.MD5;

import java.util.ArrayList;
import java.util.List;

public class SearchEngine
{

    private SQLiteDatabase database;

    private boolean opened;
    private AVEDocument document;

    private final String pageSearchQuery = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId, IndexInPdf, PdfPath, PreviewPath, Extra, IssueId, snippet(PageContent,'<b><font color=\"#50e0d0\">','</font></b>') FROM Page JOIN PageContent ON Page.rowid = PageContent.rowid";
    /**
     * Static, so one value is shared by every SearchEngine. Clearing sets it to an empty string,
     * not null.
     */
    private static String lastSearchText;

    public SearchEngine(AVEDocument document)
    {
        this.document = document;
    }

    public static String getLastSearchText() {
        return lastSearchText;
    }

    public static void clearLastSearchText(){
        lastSearchText = "";
    }

    public void openIndex(Context context)
    {
        // Without a document, opened stays false and search returns null.
        if (document != null)
        {
            // the index that DocumentsIndexManagerService builds: this document's rows are those of its key
            database = new SearchDatabaseHelper(context).getReadableDatabase();
            opened = true;
        }
    }

    /**
     * Column indexes follow pageSearchQuery's select list: 0 article, 1 layout, 2 spread, 3 page,
     * 4 PDF page index, 5 and 6 paths relative to the document, and 9 the snippet. The paths are
     * prefixed with this engine's document path, while the caption comes from the document
     * argument. The cursor is closed here, so callers must not reuse it.
     */
    protected List<SearchResult> readResults(final Context context, final AVEDocument document, final String issueId, Cursor  cursor)
    {

        List<SearchResult> resultList = new ArrayList<SearchResult>();
        while(cursor.moveToNext())
        {
            SearchResult result = new SearchResult();
            result.documentKey = issueId;

            result.articleNumber = cursor.getInt(0);
            result.layoutCode = cursor.getString(1);
            result.spreadIndex = cursor.getInt(2);
            result.pageNumber = cursor.getInt(3);
            result.pdfPageIndex = cursor.getInt(4);
            result.pdfPath = this.document.getDocumentPath()+"/"+cursor.getString(5);
            result.previewPath = this.document.getDocumentPath() + "/"+ cursor.getString(6);
            result.content = cursor.getString(9);
            result.pageCaption = SpreadHelper.getPageCaptionForDisplay(document.getPage(context, result.articleNumber, result.spreadIndex), result.pageNumber);
            resultList.add(result);

        }

        cursor.close();
        return resultList;
    }

    /**
     * The text is recorded before the opened check. The method returns null when the index is not
     * open, and an empty list when no word has a letter or digit.
     */
    public synchronized List<SearchResult> search(final Context context, final AVEDocument document, final String searchText)
    {
        SearchEngine.lastSearchText = searchText;
        if (opened)
        {
            // prefix search on the full-text index, the term is bound as a parameter
            String documentKey = MD5.getHashString(this.document.getDocumentPath());
            // Each word is quoted, and the last one is a prefix; a word without a letter or digit
            // is left out.
            StringBuilder match = new StringBuilder();
            for (String word : searchText.split("[\\s\"]+"))
            {
                if (word.matches(".*[\\p{L}\\p{N}].*"))
                    match.append(match.length() == 0 ? "\"" : " \"").append(word).append('"');
            }
            if (match.length() == 0)
            {
                return new ArrayList<SearchResult>();
            }
            // The star goes before the final quote, so only the last word is a prefix. For
            // example, the input red  "car splits into red and car, which build "red" "car", and
            // that becomes "red" "car*". A leading space yields an empty first piece, which the
            // letter check drops.
            match.insert(match.length() - 1, '*');
            String[] args = new String[]{match.toString(), documentKey};

            Cursor c = database.rawQuery(pageSearchQuery + " AND PageContent MATCH ? AND IssueId = ?", args);
            return readResults(context, document, documentKey,  c);
        }
        return null;
    }

}
