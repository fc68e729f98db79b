package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.template.KioskTestCase;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.bimeks.bihaber.R;

/** The reader host: opening an issue from the library, actions, menu bar, kept place, unreadable documents. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest extends KioskTestCase {

    private ActivityController<ReaderActivity> reader;

    /** The reader's singletons go with it. */
    @After
    public void closeReader() {
        if (reader != null) {
            reader.pause().stop().destroy();
        }
    }

    /** Opens the reader on that folder as the kiosk does, and waits for its page. */
    private ReaderView open(String folder) {
        Intent[] intent = {null};
        new ReaderFactory(app, folder).start(new com.ralvavan.dp.reader.engine.IReaderFactory.EventsListener() {
            public void onDocTypeDetermined(Object i) {
                intent[0] = (Intent) i;
            }

            public void onDocTypeDeterminationException(Exception e) {
                throw new AssertionError(e);
            }
        });
        return show(intent[0]);
    }

    private ReaderView show(Intent intent) {
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        runUntil(() -> readerView() != null && readerView().getCurrentLayoutContainer() != null
                && readerView().getCurrentLayoutContainer().isLoaded());
        return readerView();
    }

    private ReaderView readerView() {
        return find(reader.get().getWindow().getDecorView(), ReaderView.class).stream().findFirst().orElse(null);
    }

    /** A copy of the sample issue gundem-001, its page 1 holding these extra elements. */
    private String sample(String extraElements) throws Exception {
        File folder = Files.createTempDirectory("issue").toFile();
        FileUtils.copyDirectory(new File("stubs/portal/data/issues/gundem-001"), folder);
        File xml = new File(folder, "documentInfo.xml");
        String doc = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        Files.write(xml.toPath(), doc.replaceFirst("<elements>", "<elements>" + extraElements).getBytes(StandardCharsets.UTF_8));
        return folder.getPath();
    }

    private void tapElement(ReaderView rv, String id) {
        rv.findLayoutElementById(id, rv.getCurrentLayoutContainer().getLayoutElements()).performClick();
    }

    @Test
    public void aDownloadedIssueOpensFromTheLibraryAtItsFirstPage() {
        startApp();
        tap("gundem-001", R.id.AF_issueBuyButton);
        runUntil(() -> issue("gundem-001").isDownloaded());
        for (TextView text : find(main.get().getWindow().getDecorView(), TextView.class)) {
            if (text.isShown() && text.getText().toString().equals(app.getString(R.string.library))) {
                text.performClick();
            }
        }
        runUntil(() -> grid().getAdapter().getCount() == 1);
        tap("gundem-001", R.id.AF_issueReadButton);
        Intent intent = nextStarted(ReaderActivity.class);
        assertEquals(ZaveDownloadManager.getInstance(app).getFinalDestPath("gundem-001"), intent.getStringExtra(ReaderFactory.EXTRA_DOCUMENT_PATH));
        assertTrue(issue("gundem-001").isRead());

        ReaderView rv = show(intent);
        assertEquals(0, rv.getCurrentArticleIndex());
        assertEquals("p1", rv.getCurrentLayoutContainer().getPageModel().getPageIndex());
        assertPageDrawn(rv, intent.getStringExtra(ReaderFactory.EXTRA_DOCUMENT_PATH));
    }

    /** The document's page 1 background image is on the reader's screen. */
    private static void assertPageDrawn(ReaderView rv, String folder) {
        int pageColor = BitmapFactory.decodeFile(folder + "/img/p1.png").getPixel(0, 0);
        Bitmap screen = Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888);
        rv.draw(new Canvas(screen));
        boolean drawn = false;
        for (int x = 0; x < screen.getWidth(); x += 4) {
            for (int y = 0; y < screen.getHeight(); y += 4) {
                drawn |= screen.getPixel(x, y) == pageColor;
            }
        }
        assertTrue("first page drawn", drawn);
    }

    private static void perform(ReaderView rv, String articleId, String pageIndex) {
        Map<String, String> toArticle = new HashMap<>();
        toArticle.put("type", "801");
        toArticle.put("articleID", articleId);
        toArticle.put("pageIndex", pageIndex);
        rv.getAveActionController().performAction(null, AveActionDescription.fromAttributes(toArticle, rv.getAVEDocument().getDocumentPath()));
    }

    @Test
    public void actionsGoToAnAnchorAndToAPage() throws Exception {
        ReaderView rv = open(sample(""));
        // a jump to the article shown, with no page, leaves the next actions free to run
        perform(rv, "kapak", "-1");
        tapElement(rv, "baslik");
        runUntil(() -> rv.getCurrentArticleIndex() == 1 && rv.getCurrentLayoutContainer().isLoaded());
        perform(rv, "kapak", "0");
        runUntil(() -> rv.getCurrentArticleIndex() == 0 && rv.getCurrentLayoutContainer().isLoaded());
    }

    @Test
    public void aLinkActionOpensTheWebPage() throws Exception {
        ReaderView rv = open(sample(""));
        tapElement(rv, "link1");
        Intent web = nextStarted(LEWebViewFullScreenActivity.class);
        assertTrue(web.getStringExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK).endsWith("html/index.html"));
    }

    @Test
    public void theGalleryActionOpensTheGallerysImages() throws Exception {
        tapElement(open(sample("")), "galeri");
        GridView grid = findOne(Robolectric.buildActivity(GalleryActivity.class, nextStarted(GalleryActivity.class)).setup()
                .get().getWindow().getDecorView(), GridView.class);
        runUntil(() -> grid.getChildCount() == 3);
        for (ImageView image : find(grid, ImageView.class)) {
            assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void aPopupActionShowsItsPopup() throws Exception {
        ReaderView rv = open(sample("<frame ID=\"pop\" relativeFrame=\"0,0.9,0.2,0.1\" frameType=\"0\" color=\"#FF0000FF\">"
                + "<action type=\"805\" popupType=\"0\"><frame ID=\"content\" relativeFrame=\"0,0,0.5,0.3\" frameType=\"0\" color=\"#FFFFFF00\"/></action></frame>"));
        tapElement(rv, "pop");
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aTapInsideThePopupActivityLeavesItOpenAndATapOutsideClosesIt() throws Exception {
        tapElement(open(sample("<frame ID=\"pop\" relativeFrame=\"0,0.9,0.2,0.1\" frameType=\"0\" color=\"#FF0000FF\">"
                + "<action type=\"805\" popupType=\"1\"><frame ID=\"content\" relativeFrame=\"0,0,0.5,0.3\" frameType=\"0\" color=\"#FFFFFF00\"/></action></frame>")), "pop");
        LEPopupActivity popup = Robolectric.buildActivity(LEPopupActivity.class, nextStarted(LEPopupActivity.class)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        View holder = root.getChildAt(0);
        tapAt(root, holder.getLeft() + holder.getWidth() / 2f, holder.getTop() + holder.getHeight() / 2f);
        assertFalse("a tap inside the popup closed it", popup.isFinishing());
        tapAt(root, 1, 1);
        assertTrue(popup.isFinishing());
    }

    private static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    @Test
    public void theMenuBarShowsItsItemsAndItsQuitItemClosesTheReader() throws Exception {
        ReaderView rv = open(sample(""));
        MenuBar bar = findOne(reader.get().getWindow().getDecorView(), MenuBar.class);
        assertTrue(bar.isShown());
        // its buttons and the page label
        List<String> texts = new ArrayList<>();
        for (TextView text : find(bar, TextView.class)) {
            texts.add(text.getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Kapat") && texts.contains("1"));
        for (Button button : find(bar, Button.class)) {
            if (button.getText().toString().equals("Kapat")) {
                button.performClick();
            }
        }
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void leavingAndReopeningKeepsThePlace() throws Exception {
        String folder = sample("");
        ReaderView rv = open(folder);
        rv.goToPage(1, 0);
        runUntil(() -> rv.getCurrentArticleIndex() == 1 && rv.getCurrentLayoutContainer().isLoaded());
        closeReader();
        assertEquals(1, open(folder).getCurrentArticleIndex());
    }

    @Test
    public void quitInANestedReaderComesBackInAndroidsActivityOrder() throws Exception {
        String nested = sample("<frame ID=\"quit\" relativeFrame=\"0,0.9,0.2,0.1\" frameType=\"0\"><action type=\"816\"/></frame>");
        String outer = sample("<frame ID=\"nest\" relativeFrame=\"0,0.9,0.2,0.1\" frameType=\"0\"><action type=\"810\" file=\"../" + new File(nested).getName() + "\"/></frame>");
        tapElement(open(outer), "nest");
        // the finishing reader pauses, the next one is created and resumed, then the finishing one stops and is destroyed
        Intent intent = nextStarted(ReaderPrivateActivity.class);
        ActivityController<ReaderActivity> from = reader.pause();
        reader = null;
        ActivityController<ReaderPrivateActivity> inner = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        from.stop().destroy();
        ReaderView[] rv = {null};
        runUntil(() -> !find(inner.get().getWindow().getDecorView(), ReaderView.class).isEmpty()
                && (rv[0] = findOne(inner.get().getWindow().getDecorView(), ReaderView.class)).getCurrentLayoutContainer() != null
                && rv[0].getCurrentLayoutContainer().isLoaded());
        tapElement(rv[0], "quit");
        intent = nextStarted(ReaderActivity.class);
        inner.pause();
        ReaderView back = show(intent);
        inner.stop().destroy();
        assertEquals(outer, back.getAVEDocument().getDocumentPath());
        assertPageDrawn(back, outer);
    }

    @Test
    public void anUnreadableDocumentShowsTheErrorAndTheReaderCloses() throws Exception {
        File folder = Files.createTempDirectory("issue").toFile();
        Files.write(new File(folder, "documentInfo.xml").toPath(), "<document>".getBytes(StandardCharsets.UTF_8));
        reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra(ReaderFactory.EXTRA_DOCUMENT_PATH, folder.getPath())).setup();
        runUntil(() -> latestDialogMessage() != null);
        assertTrue(latestDialogMessage(), latestDialogMessage().contains(app.getString(R.string.afdpreader_error_document_unreadable)));
        answerDialog(true);
        runUntil(() -> reader.get().isFinishing());
    }
}
