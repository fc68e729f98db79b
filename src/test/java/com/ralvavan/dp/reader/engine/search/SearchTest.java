package com.ralvavan.dp.reader.engine.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.PortalTestBase;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Full-text search of a downloaded sample issue: the download's last task has DocumentsIndexManagerService index it,
 * and SearchEngine finds its PDF page.
 */
public class SearchTest extends PortalTestBase {

    /**
     * Set by downloadAndIndex; the update test replaces it with the document its own task run
     * returns, so later key lookups use that path.
     */
    private AVEDocument doc;

    @Before
    public void downloadAndIndex() throws Exception {
        // the service as bindService hands it over in the app's process
        Intent intent = new Intent(app, DocumentsIndexManagerService.class);
        // Registered before the download starts, so the index step at the end of the download gets
        // this binder from bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DocumentsIndexManagerService.class),
                Robolectric.setupService(DocumentsIndexManagerService.class).onBind(intent));

        AtomicReference<String[]> source = new AtomicReference<>();
        // The callback keeps the URL and hash key as a pair, [0] and [1], and hands its error back
        // through e, which assertNoError checks.
        assertNoError(call(e -> helper.getSourceForIssue("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, null,
                (id, url, hashKey, kind, err, parts) -> { source.set(new String[] { url, hashKey }); e.set(err); })));
        ZaveDownloadManager zdm = ZaveDownloadManager.getInstance(app);
        String cache = Files.createTempDirectory("zave").toString();
        // Set before the task is built, so getFinalDestPath puts the issue under the temp folder
        // made for this test.
        zdm.setZaveDestinationPathBuilder((context, issueID) -> cache + "/" + issueID);
        ReaderFactoryTask task = new ReaderFactoryTask(app, zdm.getFinalDestPath("gundem-001"), source.get()[1], "gundem-001", null);
        AtomicReference<AVEDocument> prepared = new AtomicReference<>();
        // Kept in a local variable so the listener stays strongly reachable while setup waits for
        // it.
        GenericEvent<AVEDocument> done = (sender, args) -> prepared.set(args.getValue1());
        task.addWeakCompleteListener(done);
        // Gives external storage free space, so the download has room to run.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        zdm.getZave(app, "gundem-001", source.get()[0], null, ZaveType.SINGLEPART, null, task, null);
        // The task's complete event carries the prepared document as its first value.
        doc = await(prepared::get);
        // Returning null while no rows exist makes await keep polling until the service has
        // written a row; one page laid out horizontally reads "H".
        assertEquals("H", await(() -> layoutCodes().isEmpty() ? null : layoutCodes()));
    }

    /** LayoutCode of each indexed page of the document, in a row. */
    private String layoutCodes() {
        StringBuilder codes = new StringBuilder();
        try (SQLiteDatabase db = new SearchDatabaseHelper(app).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT LayoutCode FROM Page WHERE DocumentKey = ?", new String[] { MD5.getHashString(doc.getDocumentPath()) })) {
            while (c.moveToNext())
                codes.append(c.getString(0));
        }
        return codes.toString();
    }

    private List<SearchResult> search(String text) {
        // A fresh engine each time, with its index opened before the search, so each call reads
        // what the index holds at that moment.
        SearchEngine engine = new SearchEngine(doc);
        engine.openIndex(app);
        return engine.search(app, doc, text);
    }

    @Test
    public void aWordOfThePdfPageFindsThatPage() {
        List<SearchResult> results = search("ulasi");
        assertEquals(1, results.size());
        // article 1 ("haber"), its spread 0, sub-page 0: page "2"
        PagePositionLocation location = (PagePositionLocation) results.get(0).getLocation();
        assertEquals(1, location.getNumSection());
        assertEquals(0, location.getNumSpread());
        assertEquals(0, location.getNumPage());
        assertEquals("2", results.get(0).pageCaption);
        // The query "ulasi" matches the whole word "ulasim", which comes back wrapped in bold,
        // coloured markup.
        assertTrue(results.get(0).content, results.get(0).content.contains("<b><font color=\"#50e0d0\">ulasim</font></b>"));
        assertEquals(MD5.getHashString(doc.getDocumentPath()), results.get(0).getDocumentKey());
    }

    @Test
    public void aResultRowShowsItsPagePreview() {
        SearchResult result = search("ulasi").get(0);
        assertTrue(result.previewPath, new File(result.previewPath).isFile());
        SearchItemView row = new SearchItemView(app);
        row.bind(result);
        // Polls until the row's thumbnail holds a bitmap.
        await(() -> ((BitmapDrawable) row.thumbnailView.getDrawable()).getBitmap());
    }

    @Test
    public void aQuoteInTheTextStillFindsTheWord() {
        // A stray double quote in the query must still yield the single hit.
        assertEquals(1, search("\"ulasi").size());
    }

    @Test
    public void aWordThePageDoesNotHoldFindsNothing() {
        assertTrue(search("borsa").isEmpty());
    }

    @Test
    public void anUpdatedIssueIsIndexedAgainWithoutDuplicates() throws Exception {
        // the new version lays the issue out vertically; its download ends with the same last task
        File info = new File(doc.getDocumentPath(), "documentInfo.xml");
        String xml = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        // Only the orientation attribute changes, so the same page is reindexed with code "V".
        Files.write(info.toPath(), xml.replace("orientation=\"H\"", "orientation=\"V\"").getBytes(StandardCharsets.UTF_8));
        class LastTask extends ReaderFactoryTask {
            LastTask() {
                // Same folder and issue id as the first download, so the rerun indexes under the
                // same document key.
                super(app, doc.getDocumentPath(), "2", "gundem-001", null);
            }

            AVEDocument run() throws Exception {
                // Calls the task's processing step directly on the test thread, without an
                // executor, and returns its document.
                return process(null);
            }
        }
        doc = new LastTask().run();
        // Waiting for "V" and then expecting exactly "V" means the old "H" row is gone and no
        // second row was added.
        assertEquals("V", await(() -> layoutCodes().contains("V") ? layoutCodes() : null));
        // One result for the issue's word shows its pages were not indexed twice.
        assertEquals(1, search("gundem").size());
    }

    @Test
    public void anIndexUpgradeDropsTheDocumentsWithTheirPages() {
        SearchDatabaseHelper helper = new SearchDatabaseHelper(app);
        // Calls the upgrade step directly on the writable database, as an app update would.
        helper.onUpgrade(helper.getWritableDatabase(), 37, 38);
        // the document is no longer marked indexed, so its next download indexes it again
        SearchDatabase database = new SearchDatabase(app);
        database.openDatabase();
        assertNull(database.findDocument(MD5.getHashString(doc.getDocumentPath())));
        // No Page rows remain for the document, so the codes come back empty.
        assertEquals("", layoutCodes());
    }

    @Test
    public void tappingAResultShowsItsPageInTheReader() {
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra(ReaderFactory.EXTRA_DOCUMENT_PATH, doc.getDocumentPath())).setup();
        View screen = reader.get().getWindow().getDecorView();
        ReaderView rv = await(() -> find(screen, ReaderView.class, null));
        // The reader must have loaded its first container before the menu is used.
        await(() -> rv.getCurrentLayoutContainer() != null && rv.getCurrentLayoutContainer().isLoaded() ? true : null);
        assertEquals(0, rv.getCurrentArticleIndex());
        // the menu bar's search item opens the search
        find(screen, Button.class, "Ara").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText field = find(dialog, EditText.class, null);
        field.setText("ulasim");
        // Sends the search action as the keyboard's search key would, which fills the result list.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = find(dialog, ListView.class, null);
        assertEquals(1, list.getAdapter().getCount());
        SearchItemView row = (SearchItemView) list.getAdapter().getView(0, null, list);
        // The row shows the result's page caption "2" with its label.
        assertEquals("Page 2", row.pageNumberView.getText().toString());
        // Clicking the row should close the dialog and move the reader.
        list.performItemClick(row, 0, 0);
        // the reader scrolls there on the main looper's clock
        for (int i = 0; i < 400 && !(rv.getCurrentArticleIndex() == 1 && rv.getCurrentLayoutContainer().isLoaded()); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // At most 400 steps of 50 ms, 20 s of looper time, have passed once the loop ends.
        assertEquals(1, rv.getCurrentArticleIndex());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        reader.pause().stop().destroy();
    }

    /** The first view of that type (with that text) under root. */
    private static <V extends View> V find(View root, Class<V> type, String text) {
        // The text is read through a TextView cast, so a text may be given only for TextView
        // types; null matches any view of the type.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        // Checking ViewGroup inside the loop condition gives leaves zero iterations; children are
        // searched depth first, and the first match returns at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }
}
