/*
 * Wraps the SQLite search index of documents and their pages in synchronized read and write
 * methods. openDatabase must be called before any other method, because every method uses the
 * database field that it sets. A document row is inserted without an IsIndexed value. Pages are
 * then added one at a time, with their text in a content table that shares each page's rowid.
 * updateDocument marks the document indexed, and deleteDocument removes its pages and its document
 * row together.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SearchDatabase {

    private SearchDatabaseHelper helper;
    private SQLiteDatabase database;

    private final String pageQuery = "SELECT Page.DocumentKey, ArticleNumber, LayoutCode, PageNumber, SpreadIndex, PdfPath, PreviewPath, PageName, PDFPageIndex, snippet(PageContent), offsets(PageContent), Document.DocumentPath FROM Page JOIN Document ON Page.DocumentKey = Document.DocumentKey JOIN PageContent ON Page.rowid = PageContent.rowid WHERE Document.DocumentKey=?";


     public SearchDatabase(Context context){
        this.helper = new SearchDatabaseHelper(context);
     }



    public void openDatabase(){
        database = helper.getWritableDatabase();
    }

    /**
     * Pages go before the document row inside one transaction, so a failure commits neither
     * delete.
     */
    public synchronized void deleteDocument(String documentKey)
    {
        database.beginTransaction();
        try {
            database.delete("Page", "DocumentKey=?", new String[]{documentKey});
            database.delete("Document", "DocumentKey=?", new String[]{documentKey});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The argument is compared against DocumentKey. Returns null when no row matches, and any
     * non-zero IsIndexed reads as indexed.
     */
    public synchronized IndexedDocument findDocument(String url)
    {
        ContentValues values = new ContentValues();
        values.put("DocumentKey", url);
        Cursor c = database.query("Document", new String[]{"DocumentKey", "DocumentPath", "IsIndexed"}, "DocumentKey=?", new String[]{url}, null, null, null);
        IndexedDocument doc = null;
        if (c.moveToFirst())
        {
            doc = new IndexedDocument();
            doc.documentKey = c.getString(0);
            doc.documentPath = c.getString(1);
            doc.indexed = c.getInt(2)!=0;
        }
        c.close();
        return doc;
    }

    /**
     * True when a page with the same five-part key is stored. The integers are concatenated into
     * the selection and only the key and layout code are bound, so article 2, page 3, spread 0
     * gives "ArticleNumber=2 AND PageNumber=3 AND SpreadIndex=0".
     */
    public synchronized boolean hasPage(String documentKey, int articleNumber, String layoutCode, int pageNumber, int spreadIndex)
    {
        ContentValues values = new ContentValues();
        values.put("DocumentKey", documentKey);
        values.put("ArticleNumber", articleNumber);
        values.put("LayoutCode", layoutCode);
        values.put("PageNumber", pageNumber);
        values.put("SpreadIndex", spreadIndex);

        Cursor c = database.query("Page", new String[]{"ArticleNumber"}, "DocumentKey=? AND LayoutCode=? AND ArticleNumber="+articleNumber+" AND PageNumber="+pageNumber+" AND SpreadIndex="+spreadIndex, new String[]{documentKey, layoutCode}, null, null, null);
        boolean found = c.moveToFirst();

        c.close();
        return found;
    }

    /**
     * The returned object always reports indexed false. The insert result is not checked, so it
     * does not prove that a row was written.
     */
    public synchronized IndexedDocument insertDocument(String documentKey, String documentPath)
    {
        IndexedDocument doc = new IndexedDocument();
        doc.documentKey = documentKey;
        doc.documentPath = documentPath;
        doc.indexed = false;

        ContentValues values = new ContentValues();
        values.put("DocumentKey", documentKey);
        values.put("DocumentPath", documentPath);

        database.insert("Document", null, values);
        return doc;
    }

    /**
     * A null path keeps the stored one. Returns the number of rows changed, which is 0 for an
     * unknown key.
     */
    public synchronized long updateDocument(String documentKey, String newDocumentPath, boolean indexed)
    {
        ContentValues values = new ContentValues();
        if (newDocumentPath!=null){
            values.put("DocumentPath", newDocumentPath);
        }
        values.put("IsIndexed", indexed ? 1 : 0);
        return database.update("Document", values, "DocumentKey=?", new String[]{documentKey});
    }

    /**
     * Writes the page row and its text in one transaction. Returns the new page rowid, or -1 when
     * the text insert fails.
     */
    public synchronized long insertPage(String documentKey, int articleNumber, String layoutCode, int pageNumber, int spreadIndex, String pdfPath, String thumbPath, String pageName, int pdfPageNumber, String content)
    {
        long rowId = 0;
        database.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put("DocumentKey", documentKey);
            values.put("ArticleNumber", articleNumber);
            values.put("LayoutCode", layoutCode);
            values.put("PageNumber", pageNumber);
            values.put("SpreadIndex", spreadIndex);
            values.put("PdfPath", pdfPath);
            values.put("PreviewPath", thumbPath);
            values.put("PageName", pageName);
            values.put("PDFPageIndex", pdfPageNumber);

            rowId = database.insert("Page", null, values);


            ContentValues contentValues = new ContentValues();
            // The shared rowid ties the text to its page, because searches join Page.rowid to
            // PageContent.rowid.
            contentValues.put("rowid", rowId);
            contentValues.put("Content", content);

            if (database.insert("PageContent", null, contentValues) != -1) {
                database.setTransactionSuccessful();
            } else {
                // No setTransactionSuccessful is called here, so endTransaction rolls back the
                // Page row as well.
                rowId = -1;
            }
        } finally {
            database.endTransaction();
        }
        return rowId;
    }



}
