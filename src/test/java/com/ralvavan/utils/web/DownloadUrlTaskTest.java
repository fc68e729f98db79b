/*
 * Tests DownloadUrlTask against an HttpServer on a free loopback port, which serves a fixed-size
 * body, a slow one, a 404 and a header-only 6 MB answer. Each task is posted serially to
 * TasksManagerProxy with weak listeners held in fields. The listeners record the progress
 * percentages, the result paths, the error and a done, cancel or error event. await idles the main
 * looper so these posted events arrive, and ShadowStatFs sets how much storage the task sees as
 * free.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.exceptions.NotEnoughSpaceException;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.TasksManagerProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A file download through DownloadUrlTask run by the task manager: progress, result, cancel, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadUrlTaskTest {
	/**
	 * 300 KB is sent as 75 blocks of 4096 bytes.
	 */
	private static final int SIZE = 300 * 1024;
	private HttpServer server;
	private String base;
	private Context ctx;
	private final List<Integer> progress = new ArrayList<Integer>();
	private final List<String> events = new ArrayList<String>();
	private String[] result;
	private Exception error;
	// Listeners are held weakly by the task: the test keeps them.
	private final GenericEvent<GlobalProgress> progressListener = (s, a) -> progress.add(((SimpleProgress) a.getValue1().getProgress()).getProgress());
	private final GenericEvent<String[]> completeListener = (s, a) -> result = a.getValue1();
	private final SimpleEvent doneListener = s -> events.add("done");
	private final SimpleEvent cancelListener = s -> events.add("cancel");
	private final GenericEvent<Exception> errorListener = (s, a) -> { error = a.getValue1(); events.add("error"); };

	@Before
	public void start() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// With 4096-byte blocks, 100000 free blocks give about 390 MiB, plenty for every download
		// here.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Port 0 lets the system pick a free port, which base records after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /file sends SIZE bytes; /slow sends them in 4 KB pieces 20 ms apart; others are 404.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/missing") || path.equals("/big")) {
				// /big announces 6 MB and sends nothing
				ex.sendResponseHeaders(path.equals("/big") ? 200 : 404, path.equals("/big") ? 6 << 20 : -1);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(200, SIZE);
			try (OutputStream os = ex.getResponseBody()) {
				// Block i is filled with byte i, so the last 4096 bytes of the file identify block
				// 74 and show that nothing was lost or reordered.
				for (int i = 0; i < SIZE / 4096; i++) {
					os.write(block(i));
					if (path.equals("/slow")) {
						os.flush();
						// At 20 ms per block the slow download lasts about 1.5 s, leaving time to
						// cancel it midway.
						Thread.sleep(20);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] block(int i) {
		byte[] b = new byte[4096];
		java.util.Arrays.fill(b, (byte) i);
		return b;
	}

	private DownloadUrlTask post(String path, File dest) throws Exception {
		DownloadUrlTask task = new DownloadUrlTask(ctx, base + path, dest.getPath());
		task.addWeakGlobalProgressListener(progressListener);
		task.addWeakCompleteListener(completeListener);
		task.addWeakAllTasksCompleteListener(doneListener);
		task.addWeakCancelListener(cancelListener);
		task.addWeakExceptionListener(errorListener);
		TasksManagerProxy.getInstance(ctx).postSerial(task);
		return task;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@Test
	public void downloadsWithProgress() throws Exception {
		File dest = new File(ctx.getCacheDir(), "issue.zave");
		post("/file", dest);
		// Each outcome adds exactly one event, so the first event marks the end of the download.
		await(() -> !events.isEmpty());

		assertEquals("[done]", events.toString());
		assertArrayEquals(new String[] { dest.getPath() }, result);
		assertEquals(SIZE, dest.length());
		assertArrayEquals(block(SIZE / 4096 - 1), java.util.Arrays.copyOfRange(Files.readAllBytes(dest.toPath()), SIZE - 4096, SIZE));
		// Progress starts at 0 and ends at 100.
		assertEquals(0, (int) progress.get(0));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// one step each 2 % at least
		assertTrue(progress.size() > 30);
		// Each reported percentage is at least the one before it.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) >= progress.get(i - 1));
		}
	}

	@Test
	public void cancelThroughManagerDeletesPartialFile() throws Exception {
		File dest = new File(ctx.getCacheDir(), "slow.zave");
		final DownloadUrlTask task = post("/slow", dest);
		// Cancel only after several progress reports, so a partial file exists at that point.
		await(() -> progress.size() > 2);
		// As the kiosk does it: look the task up by id, then cancel its chain.
		TasksManagerProxy.getInstance(ctx).find(task.getId(), t -> t.head().cancel(false));
		await(() -> !events.isEmpty());

		assertEquals("[cancel]", events.toString());
		assertTrue(task.isCancelled());
		// Cancelling deletes the partial file, and the last progress report stays below 100.
		assertFalse(dest.exists());
		assertTrue(progress.get(progress.size() - 1) < 100);
	}

	@Test
	public void httpErrorAndNoNetworkAreReported() throws Exception {
		post("/missing", new File(ctx.getCacheDir(), "missing.zave"));
		await(() -> !events.isEmpty());
		assertEquals("[error]", events.toString());
		// The task's error message ends with the HTTP status of the failed request.
		assertTrue(error.getMessage(), error.getMessage().endsWith("HTTP Response Error : 404"));

		events.clear();
		org.robolectric.shadows.ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With every network removed, the task reports a NoNetworkException instead of an HTTP
		// error.
		cm.clearAllNetworks();
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		post("/file", new File(ctx.getCacheDir(), "offline.zave"));
		await(() -> !events.isEmpty());
		assertEquals("[error]", events.toString());
		assertNotNull(error);
		assertTrue(error instanceof NoNetworkException);
	}

	@Test
	public void notEnoughSpaceIsReportedAsSuch() throws Exception {
		// 5.5 MB free: above the 5 MB threshold of the catch block, below the 6 MB announced
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1408, 1408, 1408);
		// 1408 blocks of 4096 bytes give 5,767,168 free bytes, fewer than the 6,291,456 announced
		// by /big.
		post("/big", new File(ctx.getCacheDir(), "big.zave"));
		await(() -> !events.isEmpty());
		assertEquals("[error]", events.toString());
		assertTrue(error.toString(), error instanceof NotEnoughSpaceException);
	}
}
