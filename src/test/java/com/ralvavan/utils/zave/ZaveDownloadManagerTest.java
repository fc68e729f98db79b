/*
 * Drives the ZaveDownloadManager from getInstance end to end, with sources asked from the portal
 * through the helper of PortalTestBase, and listens as its ZaveDownloadListener. Each callback
 * appends a string such as "completed gundem-001" to a thread-safe list. Tests poll that list with
 * awaitEvent, so their assertions follow callbacks made on download threads. Issues are written
 * under a temporary folder through the destination path builder set before each test. To keep a
 * download in progress, startGate and gated reroute a URL through a second local server whose
 * handler blocks on gateOpen, and stopManager opens it again.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.PortalTestBase;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Issue downloads through ZaveDownloadManager, with the sources and packages of the portal stand-in. A gate (a loopback
 * proxy to the portal holding each request until opened) keeps a download running while the test looks at it.
 */
public class ZaveDownloadManagerTest extends PortalTestBase implements ZaveDownloadManager.ZaveDownloadListener
{
	@Rule
	public TemporaryFolder cache = new TemporaryFolder();

	private ZaveDownloadManager manager;
	/**
	 * Copy-on-write lists, as callbacks add from download threads while the test thread reads and
	 * clears them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<Integer> progress = new CopyOnWriteArrayList<>();
	private Exception failure;
	private HttpServer gate;
	/**
	 * gateRequested drops to zero on the first request reaching the gate, telling the test the
	 * download is under way. gateOpen releases every held request at once.
	 */
	private final CountDownLatch gateRequested = new CountDownLatch(1);
	private final CountDownLatch gateOpen = new CountDownLatch(1);

	@Before
	public void startManager()
	{
		// Registers plenty of free blocks on external storage, so space queries there report room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		manager = ZaveDownloadManager.getInstance(app);
		manager.setZaveDestinationPathBuilder((context, issueID) -> cache.getRoot() + "/" + issueID);
		// The listener is removed again in stopManager, so a manager kept by getInstance calls no
		// earlier test object.
		manager.addListener(this);
	}

	@After
	public void stopManager()
	{
		manager.removeListener(this);
		// Opening the gate first frees any handler still waiting, rather than letting it run out
		// its 20 seconds.
		gateOpen.countDown();
		if (gate != null)
			gate.stop(0);
	}

	@Test
	public void downloadsSinglePartIssueWithProgressTo100() throws Exception
	{
		String url = source("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, new AtomicReference<>());
		assertFalse(manager.isDownloaded("gundem-001"));
		manager.getZave(app, "gundem-001", url, null, ZaveType.SINGLEPART, null, null, null);
		awaitEvent("completed gundem-001");
		// Global progress must never go down between callbacks, and it must end at exactly 100.
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(new File(cache.getRoot(), "gundem-001/documentInfo.xml").exists());
		// After the unzip into the issue folder, the .zave archive must be gone.
		assertFalse(new File(cache.getRoot(), "gundem-001.zave").exists());
		assertTrue(manager.isDownloaded("gundem-001"));
		assertNull(manager.getTaskFromIssueId("gundem-001"));
	}

	@Test
	public void callersFinalTaskRunsAfterTheUnzip() throws Exception
	{
		String url = source("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, new AtomicReference<>());
		File dest = new File(cache.getRoot(), "gundem-001");
		AtomicReference<String> seen = new AtomicReference<>();
		Task<Object, SimpleProgress, String> finalTask = new Task<Object, SimpleProgress, String>()
		{
			@Override
			protected String process(Object input)
			{
				// Records the folder as the final task sees it. Both true means the task runs
				// after the unzip and after the .downloaded marker is written.
				seen.set("document " + new File(dest, "documentInfo.xml").exists() + ", marker " + new File(dest, ".downloaded").exists());
				return null;
			}
		};
		manager.getZave(app, "gundem-001", url, null, ZaveType.SINGLEPART, null, finalTask, null);
		awaitEvent("completed gundem-001");
		assertEquals("document true, marker true", seen.get());
	}

	@Test
	public void multiPartIssueIsReadableBeforeItsOtherParts() throws Exception
	{
		AtomicReference<List<ZavePart>> parts = new AtomicReference<>();
		String url = multiPartSource(parts);
		// the further parts come through the gate, held until the first part is readable
		startGate();
		// Only the parts at indexes 1 and 2 go through the gate. The first part downloads
		// directly, so it can complete while the other two are held.
		for (ZavePart part : parts.get().subList(1, 3))
			part.setZavePartSrc(gated(part.getZavePartSrc()));

		manager.getZave(app, "gundem-002", url, null, ZaveType.MULTIPART, null, null, parts.get());
		awaitEvent("first gundem-002 true");
		assertTrue(manager.isFirstPartDownloaded("gundem-002"));
		assertTrue(new File(cache.getRoot(), "gundem-002/documentInfo.xml").exists());
		assertFalse(manager.isDownloaded("gundem-002"));

		gateOpen.countDown();
		awaitEvent("completed gundem-002");
		assertTrue(new File(cache.getRoot(), "gundem-002/issue.pdf").exists());
		// Each part leaves a marker under .zavePart named by its number, here 3 for the last.
		assertTrue(new File(cache.getRoot(), "gundem-002/.zavePart/3").exists());
		assertTrue(manager.isDownloaded("gundem-002"));
	}

	@Test
	public void resumedMultiPartFetchesOnlyTheMissingPart() throws Exception
	{
		AtomicReference<List<ZavePart>> parts = new AtomicReference<>();
		String url = multiPartSource(parts);
		manager.getZave(app, "gundem-002", url, null, ZaveType.MULTIPART, null, null, parts.get());
		awaitEvent("completed gundem-002");
		// the last part is lost
		File dest = new File(cache.getRoot(), "gundem-002");
		// Deleting part 3's marker and the PDF it brought is enough for isDownloaded to turn
		// false.
		assertTrue(new File(dest, ".zavePart/3").delete() && new File(dest, "issue.pdf").delete());
		assertFalse(manager.isDownloaded("gundem-002"));
		events.clear();
		progress.clear();

		manager.getZave(app, "gundem-002", url, null, ZaveType.MULTIPART, null, null, parts.get());
		// No await here: the first-part event must already have come during getZave, because part
		// 1 is still on disk.
		assertEquals("[first gundem-002 true]", events.toString());
		awaitEvent("completed gundem-002");
		// the first part and part 2 are credited, part 3 makes up the rest: 100 comes last
		assertEquals(progress.toString(), progress.size() - 1, progress.indexOf(100));
		assertTrue(new File(dest, "issue.pdf").exists());
		assertTrue(manager.isDownloaded("gundem-002"));
	}

	@Test
	public void cancelledDownloadLeavesNoMarkerAndTellsListeners() throws Exception
	{
		String url = source("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, new AtomicReference<>());
		startGate();
		manager.getZave(app, "gundem-001", gated(url), null, ZaveType.SINGLEPART, null, null, null);
		// Waits until the request is held at the gate, so the task is mid-download when it is
		// cancelled.
		assertTrue(gateRequested.await(20, TimeUnit.SECONDS));
		// as KioskIssueManager.confirmCancelDownload does
		AtomicReference<Boolean> found = new AtomicReference<>();
		// The find callback may run later, so found is polled before the gate is opened.
		TasksManagerProxy.getInstance(app).find(manager.getDownloadTaskIDForIssueID("gundem-001"), task -> {
			task.head().cancel(false);
			found.set(true);
		});
		await(found::get);
		// Lets the held request finish, so the cancelled download can end and report.
		gateOpen.countDown();
		awaitEvent("canceled gundem-001");
		assertFalse(new File(cache.getRoot(), "gundem-001/.downloaded").exists());
		assertFalse(new File(cache.getRoot(), "gundem-001.zave").exists());
		assertFalse(manager.isDownloaded("gundem-001"));
		assertFalse(manager.isFirstPartDownloaded("gundem-001"));
		assertNull(manager.getTaskFromIssueId("gundem-001"));
	}

	@Test
	public void sourceAnswering404EndsInFailure() throws Exception
	{
		String url = source("gundem-001", ConnectionHelper.ISSUE_KIND_DEFAULT, new AtomicReference<>());
		// Prefixing the key value with 0, e.g. key=abc becoming key=0abc, makes the portal answer
		// 404. The reported exception must name that code.
		manager.getZave(app, "gundem-001", url.replace("key=", "key=0"), null, ZaveType.SINGLEPART, null, null, null);
		awaitEvent("exception gundem-001");
		assertTrue(failure.getMessage(), failure.getMessage().contains("404"));
		assertFalse(manager.isFirstPartDownloaded("gundem-001"));
		assertFalse(events.contains("completed gundem-001"));
	}

	private String source(String issueId, String kind, AtomicReference<List<ZavePart>> parts)
	{
		AtomicReference<String> url = new AtomicReference<>();
		// The callback hands the URL and parts out, and passes err to e, so a portal error fails
		// the test.
		assertNoError(call(e -> helper.getSourceForIssue(issueId, kind, null, (id, src, hashKey, k, err, zaveParts) -> {
			url.set(src);
			parts.set(zaveParts);
			e.set(err);
		})));
		return url.get();
	}

	/** gundem-002, bought first: its source asked as MULTI_PART, with its 3 parts. */
	private String multiPartSource(AtomicReference<List<ZavePart>> parts)
	{
		String receipt = "{\"packageName\":\"tr.bimeks.bihaber\",\"productId\":\"tr.bimeks.bihaber.gundem.002\",\"purchaseState\":0}";
		assertNoError(call(e -> helper.addIssueToCurrentAccount("gundem-002", receipt, "signature", "3", false, (id, err, requestId) -> e.set(err))));
		String url = source("gundem-002", ConnectionHelper.ISSUE_KIND_MULTIPART, parts);
		// The multipart tests rely on three parts: parts 2 and 3 are gated by index, and part 3's
		// marker is checked.
		assertEquals(3, parts.get().size());
		return url;
	}

	private void awaitEvent(String event)
	{
		// Gives null while the event is absent, since await waits for a non-null value, as
		// found::get also shows.
		await(() -> events.contains(event) ? true : null);
	}

	private void startGate() throws Exception
	{
		gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gate.createContext("/", exchange -> {
			gateRequested.countDown();
			try
			{
				// Holds each request for up to 20 seconds. On timeout or interrupt it forwards
				// anyway.
				gateOpen.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			// Forwards the same path and query to the portal's port and replies 200 with whatever
			// body came back.
			byte[] body = new URL("http://127.0.0.1:" + server.getPort() + exchange.getRequestURI()).openStream().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		gate.start();
	}

	private String gated(String url)
	{
		return url.replace(":" + server.getPort() + "/", ":" + gate.getAddress().getPort() + "/");
	}

	@Override
	public void onExceptionOccurred(String issueID, Exception e)
	{
		// Keeps the latest exception, for the 404 test to read its message.
		failure = e;
		events.add("exception " + issueID);
	}

	@Override
	public void onCanceled(String issueID)
	{
		events.add("canceled " + issueID);
	}

	@Override
	public void onProgressChanged(String issueID, int globalProgress, int firstPartProgress)
	{
		// Only the global progress is recorded; firstPartProgress is ignored.
		progress.add(globalProgress);
	}

	@Override
	public void onCompleted(String issueID)
	{
		events.add("completed " + issueID);
	}

	@Override
	public void onFirstPartCompleted(String issueID, boolean hasLinkedTasks)
	{
		events.add("first " + issueID + " " + hasLinkedTasks);
	}
}
