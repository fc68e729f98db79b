package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The reader document of an issue folder, as AVEDocumentController reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class AVEDocumentControllerTest {

    static final File ISSUES = new File("stubs/portal/data/issues");

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Parses path as the callers do and waits for the answer: {success, document}. */
    static Object[] parse(Context ctx, String path) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        AVEDocumentController controller = new AVEDocumentController(ctx, path);
        controller.setOnDocumentParsedListener((success, doc) -> result.set(new Object[] { success, doc }));
        controller.parseDocumentAsync();
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer", result.get());
        return result.get();
    }

    private File folderWith(String xml) throws Exception {
        File dir = Files.createTempDirectory("doc").toFile();
        Files.write(new File(dir, "documentInfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void everySampleIssueParsesWithArticlesPagesSpreadAndElements() throws Exception {
        File[] folders = ISSUES.listFiles(File::isDirectory);
        assertEquals(5, folders.length);
        for (File folder : folders) {
            Object[] r = parse(ctx, folder.getPath());
            assertTrue(folder.getName(), (Boolean) r[0]);
            AVEDocument doc = (AVEDocument) r[1];
            assertEquals(folder.getName(), doc.getIssueId());
            assertEquals(2, doc.getArticles().size());
            assertEquals(folder.getName().equals("gundem-002") ? 2 : 1, doc.getArticle(1).getNbrTotalPages());

            Page cover = doc.getPage(ctx, 0, 0);
            assertEquals(new File(folder, "img/p1.png").getPath(), cover.getThumbnailFilePath());
            LEWebViewDescription web = (LEWebViewDescription) doc.findLayoutElementDescriptionByID("web1");
            assertTrue(new File(web.getFileSource().getAbsoluteFilePath()).isFile());
            assertSame(cover, web.getParentPage());
            assertEquals(768, web.getOriginalPageSize().width, 0);
            AveActionGoToWeb link = (AveActionGoToWeb) web.getAveActionsList("site").get(0);
            assertEquals("file://" + new File(folder, "html/index.html").getPath(), link.getUrl());
            assertEquals(new Point(0, 0), doc.getLayoutElementByPage().get("web1"));

            // the title frame leads to the anchor of the second article
            LEFrameDescription title = (LEFrameDescription) cover.getLayoutElements().get(0);
            Anchor anchor = doc.getAnchor(((AveActionGoToAnchor) title.getAveActionsList("tap").get(0)).getAnchorName());
            assertEquals(1, anchor.getArticleIndex());
            assertEquals(Anchor.AnchorType.Page, anchor.getAnchorType());

            Spread spread = (Spread) doc.getPage(ctx, 1, 0);
            assertEquals(2, spread.getPages().size());
            assertEquals("3", SpreadHelper.getPageCaptionForDisplay(spread, 1));
            assertEquals(1, spread.getPages().get(1).getArticleIndex());
            LEBackgroundPDFDescription pdf = (LEBackgroundPDFDescription) spread.getBackgroundElements().get(0);
            assertTrue(new File(pdf.getFileSource().getAbsoluteFilePath()).isFile());
            assertSame(spread, doc.getScenes().get("manset"));
            assertEquals(1, doc.getIndexArticleFromPageIndexAVEPDF(0));
            assertSame(spread.getPages().get(0), doc.getPageWithPageId(ctx, "p2"));
            // one item each <item> of the document (the samples differ: search, clipping items)
            assertEquals(new String(Files.readAllBytes(new File(folder, "documentInfo.xml").toPath()), StandardCharsets.UTF_8).split("<item ").length - 1,
                    doc.getMenuBar().getItems().size());
        }
    }

    @Test
    public void missingOptionalPartsGetTheirDefaults() throws Exception {
        File dir = folderWith("<document><layoutDescription id='H' orientation='H' width='1024' height='768'/>"
                + "<article id='a'><layout ref='H'><page pageIndex='p' width='1024' height='768'>"
                + "<elements><frame ID='f' color='#FF00FF00'/></elements></page></layout></article></document>");
        Object[] r = parse(ctx, dir.getPath());
        assertTrue((Boolean) r[0]);
        AVEDocument doc = (AVEDocument) r[1];
        assertEquals(dir.getName(), doc.getTitleId());
        assertNotNull(doc.getReaderSettings());
        assertTrue(doc.getMenuBar().getItems().isEmpty());
        assertTrue(doc.isSwipeEnabled());
        assertEquals(AVEDocument.NavigationModeType.SWIPE, doc.getArticleNavigation());
        assertEquals(0, doc.getIndexForSummaryArticle());
        assertFalse(doc.isAvailableVLayout());
        Page page = doc.getPage(ctx, 0, 0);
        assertEquals("1", page.getIndex());
        assertEquals(-1, page.getIndexInPDF());
        assertEquals("", page.getThumbnailFilePath());
        assertEquals("", page.getPreviewFilePath());
        assertNotNull(page.getBestLayout(ctx));
        assertNotNull(page.getReaderSettings());
        LayoutElementDescription frame = page.getLayoutElements().get(0);
        assertTrue(frame.getGroupsIDs().isEmpty());
        assertEquals(-1, frame.getChannel());
        assertNull(frame.getAnimationDescription());
        assertNull(doc.getSceneIdOfLayoutElement("f"));
        Constants.Rect whole = frame.getRelativeFrame();
        assertEquals(1, whole.size.width * whole.size.height, 0);
    }

    @Test
    public void missingOrBrokenDocumentReportsFailureWithAnEmptyDocument() throws Exception {
        String missing = new File(ctx.getCacheDir(), "no-such-issue").getPath();
        Object[] r = parse(ctx, missing);
        assertFalse((Boolean) r[0]);
        assertEquals(missing, ((AVEDocument) r[1]).getDocumentPath());
        assertTrue(((AVEDocument) r[1]).getArticles().isEmpty());

        File broken = folderWith("<document><layoutDescription id='H' orientation='H' width='1' height='1'/><article id='a'>");
        assertFalse((Boolean) parse(ctx, broken.getPath())[0]);
        // well-formed, but an article without pages can't be read
        File empty = folderWith("<document><layoutDescription id='H' orientation='H' width='1' height='1'/><article id='a'/></document>");
        assertFalse((Boolean) parse(ctx, empty.getPath())[0]);
    }

    @Test
    public void preparedDocumentIsHandedOutOnceThenParsedAgain() throws Exception {
        String path = new File(ISSUES, "gundem-001").getPath();
        AVEDocument prepared = new AVEDocumentController(ctx, path).prepareDocument();
        assertSame(prepared, parse(ctx, path)[1]);
        AVEDocument again = (AVEDocument) parse(ctx, path)[1];
        assertFalse(prepared == again);
        assertEquals(2, again.getArticles().size());
    }
}
