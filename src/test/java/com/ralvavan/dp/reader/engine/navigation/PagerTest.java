package com.ralvavan.dp.reader.engine.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.template.KioskTestCase;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Paging in the reader: swipes between pages and articles, spreads. Sample gundem-002: article 0 one page, article 1 spread s1 (p2, p3) then p4. */
@Config(qualifiers = "w800dp-h600dp-land")
public class PagerTest extends KioskTestCase {

    private ActivityController<ReaderActivity> reader;

    @After
    public void closeReader() {
        reader.pause().stop().destroy();
    }

    private ReaderView open() throws Exception {
        return open("");
    }

    /** Opens a copy of the sample, with these attributes added to its document. */
    private ReaderView open(String documentAttributes) throws Exception {
        File folder = Files.createTempDirectory("issue").toFile();
        FileUtils.copyDirectory(new File("stubs/portal/data/issues/gundem-002"), folder);
        File xml = new File(folder, "documentInfo.xml");
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("<document ", "<document " + documentAttributes + " ").getBytes(StandardCharsets.UTF_8));
        reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra(ReaderFactory.EXTRA_DOCUMENT_PATH, folder.getPath())).setup();
        runUntil(() -> rv() != null && rv().getCurrentLayoutContainer() != null && rv().getCurrentLayoutContainer().isLoaded());
        return rv();
    }

    private ReaderView rv() {
        return find(reader.get().getWindow().getDecorView(), ReaderView.class).stream().findFirst().orElse(null);
    }

    private void waitFor(ReaderView rv, int article, int page) {
        runUntil(() -> rv.getCurrentArticleIndex() == article && rv.getCurrentPageIndex() == page && rv.getCurrentLayoutContainer().isLoaded());
    }

    /** A finger drawn across the reader in five steps, below the page's links. */
    private void swipe(ReaderView rv, float dx, float dy) {
        float x = rv.getWidth() / 2f, y = rv.getHeight() * 0.7f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private Rect onScreen(ReaderView rv, String id) {
        Rect rect = new Rect();
        assertTrue(id + " shown", rv.findLayoutElementById(id, rv.getCurrentLayoutContainer().getLayoutElements()).getGlobalVisibleRect(rect));
        return rect;
    }

    @Test
    public void swipesGoToTheNextArticleAndToTheNextPage() throws Exception {
        ReaderView rv = open();
        swipe(rv, -300, 0);
        waitFor(rv, 1, 0);
        assertEquals("s1", rv.getCurrentLayoutContainer().getPageModel().getPageIndex());
        swipe(rv, 0, -300);
        waitFor(rv, 1, 1);
        assertEquals("p4", rv.getCurrentLayoutContainer().getPageModel().getPageIndex());
        swipe(rv, 300, 0);
        waitFor(rv, 0, 0);
    }

    @Test
    public void aSpreadShowsBothPages() throws Exception {
        ReaderView rv = open();
        rv.goToPage(1, 0);
        waitFor(rv, 1, 0);
        Rect left = onScreen(rv, "pdf1"), right = onScreen(rv, "bg3");
        assertEquals(left.right, right.left, 1);
        assertEquals(left.width(), right.width(), 1);
        Rect screen = new Rect();
        rv.getGlobalVisibleRect(screen);
        assertTrue(screen.contains(left) && screen.contains(right));
    }

    /** In portrait a spread is read page by page: a swipe shows its other page before the next article. */
    @Test
    @Config(qualifiers = "w600dp-h800dp-port")
    public void inPortraitASwipeTurnsToTheSpreadsOtherPage() throws Exception {
        ReaderView rv = open();
        rv.goToPage(1, 0);
        waitFor(rv, 1, 0);
        Rect screen = new Rect();
        rv.getGlobalVisibleRect(screen);
        assertTrue(screen.contains(onScreen(rv, "pdf1")));
        swipe(rv, -300, 0);
        runUntil(() -> rv.getCurrentLayoutContainer().getCurrentPageIndexInSpread() == 1
                && !rv.getCurrentLayoutContainer().getAnimationsManager().isRunning());
        assertEquals(1, rv.getCurrentArticleIndex());
        assertTrue(rv.getCurrentLayoutContainer().getPageModel() instanceof Spread);
        assertTrue(screen.contains(onScreen(rv, "bg3")));
    }

    /** In scroll navigation the pages follow the finger; a long drag moves on one article and a short one goes back. */
    @Test
    public void inScrollNavigationADragPastHalfTheScreenTurnsTheArticle() throws Exception {
        ReaderView rv = open("articleNavigation=\"SCROLL\"");
        swipe(rv, -500, 0);
        waitFor(rv, 1, 0);
        int scrollX = rv.getPagerArticles().getScrollX();
        swipe(rv, 30, 0);
        run(600);
        assertEquals(1, rv.getCurrentArticleIndex());
        assertEquals(scrollX, rv.getPagerArticles().getScrollX());
    }

    /** After a turn the page hidden by the reader shows again, laid out for the new screen. */
    @Test
    public void aTurnedScreenShowsThePageAgain() throws Exception {
        ReaderView rv = open();
        rv.goToPage(1, 0);
        waitFor(rv, 1, 0);
        RuntimeEnvironment.setQualifiers("w600dp-h800dp-port");
        rv.dispatchConfigurationChanged(app.getResources().getConfiguration());
        runUntil(() -> rv.getCurrentLayoutContainer().isShown());
        Rect screen = new Rect();
        rv.getGlobalVisibleRect(screen);
        assertTrue(screen.contains(onScreen(rv, "pdf1")));
    }

    /** An animated move to a page of the next article lands on that page, not on the article's first one. */
    @Test
    public void anAnimatedMoveToTheNextArticleKeepsTheTargetPage() throws Exception {
        ReaderView rv = open();
        rv.goToPageInArticle(1, 1, true);
        waitFor(rv, 1, 1);
    }
}
