/*
 * Checks how IssuesController derives and updates the state it keeps on its IssueKiosk wrappers.
 * setUp lays out folders under the download manager's destination paths (issue 1 with a
 * ".downloaded" marker, issue 2 with only its folder). It then builds a TestController serving two
 * fixed issues and idles the main looper until the controller has built issue "1". Each test
 * drives the controller through its download callbacks, onCanceled, the delete action or the read
 * action. It then reads back the resulting flags, progress values, stored hashes, listener updates
 * and files on disk.
 */
package com.ralvavan.dp.kioskwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssuesActionListener;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.issues.IssuesControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The issue state rules IssuesController keeps on its IssueKiosk list: download state read from
 * disk, download callbacks (preview ids included), the stored source hash, delete and read.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesControllerTest {

    private Context ctx;
    private TestController controller;
    /**
     * Copies of every list passed to onIssuesUpdated, kept so a test can check that at least one
     * update was sent.
     */
    private final List<List<IssueKiosk>> updates = new ArrayList<List<IssueKiosk>>();
    /**
     * Issues passed to onStartReader, so a test can count how many times the reader was asked to
     * open.
     */
    private final List<IssueKiosk> readerStarts = new ArrayList<IssueKiosk>();

    /** Serves two issues: "1" single-part, "2" multi-part. */
    static class TestController extends IssuesController {
        TestController(Context context) {
            super(context);
        }

        /**
         * Left empty so nothing is fetched; the issue list comes only from getIssues below.
         */
        @Override
        protected void updateIssues() {
        }

        @Override
        protected List<Issue> getIssues() {
            List<Issue> issues = new ArrayList<Issue>();
            issues.add(issue("1", "SINGLE_PART"));
            issues.add(issue("2", "MULTI_PART"));
            return issues;
        }

        /**
         * No downloader task info is supplied; the tests call the download callbacks on the
         * controller directly instead.
         */
        @Override
        protected TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean isPreview) {
            return null;
        }
    }

    static Issue issue(String id, String kind) {
        Issue issue = new Issue();
        issue.setId(id);
        issue.setName("Issue " + id);
        issue.setKind(kind);
        issue.setPrice("0");
        return issue;
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ZaveDownloadManager zdm = ZaveDownloadManager.getInstance(ctx);
        // issue 1 fully downloaded, issue 2 only its first part
        File one = new File(zdm.getFinalDestPath("1"));
        one.mkdirs();
        // The tests expect the marker file to make issue 1 count as fully downloaded, while issue
        // 2's folder without it counts only as its first part being present.
        new File(one, ".downloaded").createNewFile();
        new File(zdm.getFinalDestPath("2")).mkdirs();

        controller = new TestController(ctx);
        controller.initialize(new IssuesControllerListener() {
            @Override
            public void addIssuesActionListener(IssuesActionListener actionListener) {
            }

            @Override
            public void removeIssuesActionListener(IssuesActionListener actionListener) {
            }

            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues) {
                updates.add(new ArrayList<IssueKiosk>(issues));
            }

            @Override
            public void onIssuesErrorOccurred(ConnectionError error) {
            }
        }, new ReaderActionListener() {
            @Override
            public void onStartReader(KioskController c, IssueKiosk issue, boolean isPreview) {
                readerStarts.add(issue);
            }
        }, null);
        // Polls up to 200 rounds of 10 ms, about 2 s, while initialize builds the issue list; if
        // it never does, getIssueForID stays null and the tests fail on first use.
        for (int i = 0; i < 200 && controller.getIssueForID("1") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadStateIsReadFromDisk() {
        IssueKiosk one = controller.getIssueForID("1");
        IssueKiosk two = controller.getIssueForID("2");
        assertTrue(one.isDownloaded() && one.isReadable());
        assertEquals(100, one.getGlobalDownloadProgress());
        assertFalse(two.isDownloaded());
        // Issue 2 is readable because its first part reads as 100, yet its global progress is 0
        // and it is not downloaded.
        assertTrue(two.isReadable());
        assertEquals(100, two.getFirstPartDownloadProgress());
        assertEquals(0, two.getGlobalDownloadProgress());
        assertFalse(updates.isEmpty());
    }

    @Test
    public void downloadCallbacksUpdateIssueAndPreview() {
        IssueKiosk two = controller.getIssueForID("2");
        final List<Object> seen = new ArrayList<Object>();
        two.addObserver(new AFIObserver() {
            @Override
            public void updateModel(Object model) {
                seen.add(model);
            }
        });
        // The "-preview" suffix routes the call to the preview of issue "2": 40 becomes its
        // preview progress and its preview download flag is set.
        controller.onProgressChanged("2-preview", 40, 0);
        assertTrue(two.isDownloadingPreview());
        assertEquals(40, two.getPreviewDownloadProgress());

        // With the plain id, the first number (30) becomes the global progress and the second (80)
        // the first-part progress, and the preview flag is cleared.
        controller.onProgressChanged("2", 30, 80);
        assertTrue(two.isDownloading() && !two.isDownloadingPreview());
        assertEquals(30, two.getGlobalDownloadProgress());
        assertEquals(80, two.getFirstPartDownloadProgress());

        controller.onCompleted("2");
        assertTrue(two.isDownloaded() && two.isReadable() && !two.isDownloading());
        assertEquals(100, two.getGlobalDownloadProgress());
        // Completion notified the issue's observers with the issue itself as the model, and left
        // the earlier preview progress of 40 as it was.
        assertTrue(seen.contains(two));
        assertEquals(40, two.getPreviewDownloadProgress());
    }

    @Test
    public void cancelForgetsTheHashOfSinglePartOnly() {
        // Hashes are stored for both issues first, so the cancel calls have something to remove.
        SettingsManager.addIssueHash(ctx, "1", "h1");
        SettingsManager.addIssueHash(ctx, "2", "h2");
        controller.onCanceled("1");
        controller.onCanceled("2");
        // Cancelling removes the stored hash only for the single-part issue 1; the multi-part
        // issue 2 keeps "h2".
        assertNull(SettingsManager.getIssueHash(ctx, "1"));
        assertEquals("h2", SettingsManager.getIssueHash(ctx, "2"));
        // a cancelled single part restarts from 0, a multi part keeps what is on disk
        assertFalse(controller.getIssueForID("1").isReadable());
        assertTrue(controller.getIssueForID("2").isReadable());
    }

    @Test
    public void deleteRemovesContentAndResetsState() throws Exception {
        IssueKiosk one = controller.getIssueForID("1");
        controller.onDeleteActionHappened(new View(ctx), one);
        // Deletion completes asynchronously, so the test polls up to 200 × 10 ms while the issue
        // still reports deleting.
        for (int i = 0; i < 200 && one.isDeleting(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the delete, the issue's folder is gone and every download, read and delete flag is
        // cleared.
        assertFalse(new File(ZaveDownloadManager.getInstance(ctx).getFinalDestPath("1")).exists());
        assertFalse(one.isDownloaded() || one.isReadable() || one.isDeleting());
        assertFalse(TouchLocker.getInstance().unlock());
    }

    @Test
    public void offlineReadOpensTheReaderAndMarksRead() {
        // Clearing the active network makes the device look offline; the downloaded issue 1 must
        // still open in the reader and be marked read with a date.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IssueKiosk one = controller.getIssueForID("1");
        controller.onReadActionHappened(new View(ctx), one);
        assertEquals(1, readerStarts.size());
        assertTrue(one.isRead());
        assertTrue(one.getReadDate() != null);
    }

    @Test
    public void aReadAfterTheKioskScreenLetGoOpensNoReader() {
        // what removeListeners does when the kiosk screen is destroyed
        controller.setReaderActionListener(null);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the reader listener set to null, the read action must not reach the listener
        // registered in setUp, so readerStarts stays empty.
        controller.onReadActionHappened(new View(ctx), controller.getIssueForID("1"));
        assertTrue(readerStarts.isEmpty());
    }
}
