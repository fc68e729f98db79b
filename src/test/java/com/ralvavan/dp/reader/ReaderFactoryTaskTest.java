package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.PortalTestBase;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ReaderFactoryTask as the last task of a single-part download from the portal stand-in.
 */
public class ReaderFactoryTaskTest extends PortalTestBase {

    @Test
    public void downloadedIssueIsParsedAndHandedToTheReader() throws Exception {
        AtomicReference<String[]> source = new AtomicReference<>();
        assertNoError(call(e -> helper.getSourceForIssue("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, null,
                (id, url, hashKey, kind, err, parts) -> { source.set(new String[] { url, hashKey }); e.set(err); })));
        ZaveDownloadManager zdm = ZaveDownloadManager.getInstance(app);
        // a fresh cache: an existing issue folder would count as downloaded
        String cache = Files.createTempDirectory("zave").toString();
        zdm.setZaveDestinationPathBuilder((context, issueID) -> cache + "/" + issueID);
        String dest = zdm.getFinalDestPath("gundem-001");
        ReaderFactoryTask task = new ReaderFactoryTask(app, dest, source.get()[1], "gundem-001", null);
        AtomicReference<AVEDocument> prepared = new AtomicReference<>();
        GenericEvent<AVEDocument> done = (sender, args) -> prepared.set(args.getValue1());
        task.addWeakCompleteListener(done);

        // the download checks the free space of the external storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        zdm.getZave(app, "gundem-001", source.get()[0], null, ZaveType.SINGLEPART, null, task, null);

        AVEDocument doc = await(prepared::get);
        assertEquals(dest, doc.getDocumentPath());
        assertTrue(zdm.isDownloaded("gundem-001"));
        // the reader gets the prepared document without a second parse
        assertSame(doc, AVEDocumentControllerTest.parse(app, dest)[1]);
    }

    @Test
    public void folderWithoutReadableDocumentIsRemovedAndTheTaskFails() throws Exception {
        File dest = Files.createTempDirectory("issue").toFile();
        Files.write(new File(dest, "documentInfo.xml").toPath(), "<documentInfo/>".getBytes());
        ReaderFactoryTask task = new ReaderFactoryTask(app, dest.getPath(), "1", "broken", null);
        try {
            task.process(null);
            throw new AssertionError("no failure");
        } catch (Exception e) {
            assertTrue(e instanceof IllegalArgumentException);
        }
        assertFalse(dest.exists());
    }
}
