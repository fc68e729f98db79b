/*
 * Provides the fixture and helpers that the connection tests share. Before each test, startPortal
 * starts PortalServer on a free loopback port and writes a certificate for that port and its data
 * directory. It then resets the licence list and the static singletons, and initializes a new
 * ConnectionHelper from that certificate. After each test the server is stopped. await, call and
 * assertNoError turn the helper's asynchronous listeners into blocking checks by idling the main
 * looper, and download fetches portal URLs over HTTP.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.IssueInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import portal.PortalCertificate;
import portal.PortalServer;

/**
 * Starts the portal stand-in on a free loopback port and initializes ConnectionHelper from a certificate made for it
 * (holding no licence of the app, so the demo notices start), as TestActivity does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class PortalTestBase
{
	protected Application app;
	protected PortalServer server;
	protected ConnectionHelper helper;
	/**
	 * Counted by the demo listener that startPortal installs.
	 */
	protected final AtomicInteger demoNotices = new AtomicInteger();

	@Before
	public void startPortal() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port. The certificate then carries the real port from
		// getPort.
		server = PortalServer.start(0);
		File certificate = PortalCertificate.write(new File(app.getFilesDir(), "certificat.aveapp"), server.getPort(), new File(PortalServer.DEFAULT_DATA_DIR));
		// The licence type list is static, so it is cleared first. Otherwise entries would pile up
		// across tests.
		ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
		ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
		// the singletons outlive a test: start each test with new ones
		setStatic(ConnectionHelper.class, "sInstance", null);
		// The availability flag is static too. Resetting it keeps a test that ended with the
		// portal marked unavailable from affecting the next one.
		setStatic(ConnectionHelper.class, "sIsServerAvailable", true);
		setStatic(ConnectionErrorFactory.class, "sInstance", null);
		helper = ConnectionHelper.getInstance(app);
		// When a certificate can be found without a path, the helper is awaited until
		// isInitialized. The test's own initialize below then does not overlap with that earlier
		// one.
		if (ConnectionHelper.canFindCertificate(null))
			await(() -> helper.isInitialized() ? true : null);
		// The listener is set before initialize, so notices fired during initialization are
		// counted. initializesFromCertificateInDemoMode relies on that.
		helper.setDemoListener(demoNotices::incrementAndGet);
		AtomicReference<Boolean> initialized = new AtomicReference<>();
		helper.initialize(certificate.getPath(), initialized::set);
		// await waits for any answer, and assertTrue then requires that answer to be success.
		assertTrue(await(initialized::get));
	}

	@After
	public void stopPortal()
	{
		server.stop();
	}

	/** Idles the main looper until value gives non-null (at most 20 s). */
	protected static <T> T await(Supplier<T> value)
	{
		// The 20-second deadline is wall-clock time. Each pass runs the looper's due tasks and
		// sleeps 5 ms so work on other threads can progress. If time runs out, result is still
		// null and assertNotNull fails with "no answer in time".
		long end = System.currentTimeMillis() + 20000;
		T result;
		while ((result = value.get()) == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		assertNotNull("no answer in time", result);
		return result;
	}

	/** Runs a request whose listener gets a ConnectionError and waits for its type. */
	protected static ConnectionErrorType call(Consumer<AtomicReference<ConnectionError>> request)
	{
		// The reference starts null and only the request's listener fills it. A listener that
		// never calls back makes await fail after 20 s.
		AtomicReference<ConnectionError> error = new AtomicReference<>();
		request.accept(error);
		return await(error::get).getType();
	}

	protected static void assertNoError(ConnectionErrorType type)
	{
		assertEquals(ConnectionErrorType.NoError, type);
	}

	protected static List<String> ids(List<IssueInfo> issues)
	{
		List<String> ids = new ArrayList<>();
		for (IssueInfo issue : issues)
			ids.add(issue.getId());
		return ids;
	}

	protected static byte[] download(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the assert message, so a non-200 answer shows which request failed.
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		// Reflection with setAccessible reaches private static fields; the null target is what
		// Field.set takes for a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
