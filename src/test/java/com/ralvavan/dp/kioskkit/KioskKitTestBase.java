/*
 * Base for Robolectric tests that need a live portal: before each test it resets the billing and
 * connection globals, starts a local portal server on a free port, writes a certificate that
 * points at that port, clears the ConnectionHelper and KioskKitController singletons, and rebuilds
 * both in a fixed order. The subclass registers itself as the controller's listener, so a
 * completed login sets loggedIn and failures and errors are collected in errors. The
 * connectAndLoad and await methods drive the main looper until the asynchronous state a test needs
 * has arrived, and stopPortal shuts the server down after each test.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import portal.PortalCertificate;
import portal.PortalServer;
import standin.billing.StoreBilling;

/**
 * Starts the portal stand-in on a free port, points the connection helper at it, and builds a fresh controller,
 * as the app does in the Google market configuration (KioskApplication).
 */
public abstract class KioskKitTestBase implements KioskKitControllerListener {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Context ctx;
    protected PortalServer portal;
    protected KioskKitController kk;
    /**
     * A copy-on-write list here and a volatile flag below let callbacks written on another thread
     * be read by the polling test thread without locking.
     */
    protected final List<ConnectionError> errors = new CopyOnWriteArrayList<ConnectionError>();
    protected volatile boolean loggedIn;

    @Before
    public void startPortal() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        StoreBilling.reset();
        ConnectionGlobals.MARKET_TYPE_ID = "2";
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        // Port 0 lets the server bind any free port; the real port is read back through getPort
        // when the certificate is written.
        portal = PortalServer.start(0, new File(PortalServer.DEFAULT_DATA_DIR));
        File certificate = PortalCertificate.write(tmp.newFile("certificat.aveapp"), portal.getPort(), new File(PortalServer.DEFAULT_DATA_DIR));

        // The singletons are cleared by reflection so that each test builds a helper and a
        // controller against this test's portal instead of reusing ones left from an earlier test.
        setStatic(ConnectionHelper.class, "sInstance", null);
        setStatic(KioskKitController.class, "instance", null);
        // The helper initializes itself from the packaged certificate first; once done, the controller is made
        // and the helper is initialized again on this portal's certificate, which the controller hears.
        final ConnectionHelper helper = ConnectionHelper.getInstance(ctx);
        // Waiting for the first initialization to finish, and adding the listener before calling
        // initialize again, keeps the two initializations from overlapping and keeps the
        // controller from missing the second one.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return helper.isInitialized();
            }
        });
        kk = KioskKitController.getInstance(ctx);
        kk.addKioskKitControllerListener(this);
        helper.initialize(certificate.getAbsolutePath(), null);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Connects and waits for the titles and the issues of both titles. */
    protected void connectAndLoad() throws Exception {
        kk.connect();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The expected counts come from the portal's data directory: two titles, three
                // issues for one and one for the other; a different data set makes this wait fail
                // with "timed out".
                return loggedIn && kk.getTitles().size() == 2 && kk.getIssueForTitleWithId("bihaber-gundem").size() == 3
                        && kk.getIssueForTitleWithId("bihaber-ekonomi").size() == 1;
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms, and each pass idles the main looper and then sleeps 10 ms, so
        // the condition is polled at most about a thousand times.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs the tasks that were posted in the same pass in which the condition
        // became true, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a static field by name regardless of its access modifier; passing null is how the
     * singletons are reset.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        loggedIn = true;
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        // Login failures and general errors go into one list, so a single emptiness check covers
        // every connection error.
        errors.add(error);
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
        errors.add(error);
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }
}
