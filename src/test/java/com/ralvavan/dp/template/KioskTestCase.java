package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalCertificate;
import portal.PortalServer;
import standin.billing.StoreBilling;
import tr.bimeks.bihaber.RealViewAnimatorShadow;

/**
 * Starts the portal stand-in on a free loopback port, points the app's connection at it and runs
 * the app from its launcher, with the main looper kept in step with the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestKioskApplication.class, shadows = RealViewAnimatorShadow.class)
public abstract class KioskTestCase {

	/** Classes whose self-typed static fields (their singleton) are dropped before each test. */
	private static final String[] SINGLETONS = {"com.ralvavan.dp.connection.ConnectionHelper",
			"com.ralvavan.dp.connection.error.ConnectionErrorFactory", "com.ralvavan.dp.kioskkit.KioskKitController",
			"com.ralvavan.dp.kioskkit.KioskKitProductController", "com.ralvavan.utils.zave.ZaveDownloadManager",
			"com.ralvavan.tasks.TasksManagerProxy", "com.ralvavan.stats.StatsController",
			"com.ralvavan.dp.kioskwidgets.dal.SettingsManager", "com.ralvavan.utils.cache.BitmapCache",
			"com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager",
			"com.ralvavan.dp.template.kiosk.preferences.KioskPreferences",
			"com.ralvavan.dp.template.kiosk.preferences.RestoreTransactionsDialog",
			"com.ralvavan.dp.template.kiosk.ui.CoverUrlCache", "com.ralvavan.dp.template.kiosk.ui.gridview.GridCellSizes",
			"com.ralvavan.dp.template.kiosk.common.TouchLocker2", "com.ralvavan.dp.kioskwidgets.push.PushController",
			"com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController",
			"com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemController", "com.ralvavan.dp.kioskwidgets.utils.DocumentFileManager"};

	protected Application app;
	protected PortalServer portal;
	protected ActivityController<SplashscreenActivity> splash;
	protected ActivityController<KioskMainTabActivity> main;

	static void resetStatics() {
		try {
			for (String name : SINGLETONS) {
				Class<?> type = Class.forName(name);
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
			setStatic(SplashscreenActivity.class, "START_DELAY", 1500L);
			setStatic(ConnectionHelper.class, "sIsServerAvailable", true);
			setStatic(KioskIssueManager.class, "noConnectionReported", false);
			StoreBilling.reset();
			ConfigStrings.values.clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Before
	public void startPortal() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a device's shared storage: mounted, with room for the issues
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		portal = PortalServer.start(0);
		final ConnectionHelper helper = ConnectionHelper.getInstance(app);
		// The helper first initializes from the packaged certificate (port 8077).
		runUntil(() -> helper.isInitialized());
		pointAtPortal();
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/** Initializes the connection again from a certificate made for this test's portal. */
	protected void pointAtPortal() throws Exception {
		File certificate = PortalCertificate.write(new File(app.getFilesDir(), "certificat.aveapp"), portal.getPort(),
				new File(PortalServer.DEFAULT_DATA_DIR));
		final boolean[] done = {false};
		ConnectionHelper.getInstance(app).initialize(certificate.getPath(), isInit -> done[0] = true);
		runUntil(() -> done[0]);
	}

	/**
	 * Runs the main looper at the pace of real time, as the app's threads and its clock checks
	 * expect, until the condition holds (20 s at most). Robolectric runs an animation to its end
	 * at once, moving its clock on: the looper then idles without moving the clock until real
	 * time has caught up.
	 */
	protected static void runUntil(BooleanSupplier condition) {
		long start = System.nanoTime(), last = start;
		long clock = SystemClock.uptimeMillis(), ahead = 0;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() - start > 20000000000L) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			long now = System.nanoTime(), real = (now - last) / 1000000;
			last = now;
			if (real > ahead) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - ahead));
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
			ahead = Math.max(0, ahead + SystemClock.uptimeMillis() - clock - real);
			clock = SystemClock.uptimeMillis();
		}
	}

	/** Runs the main looper for that long. */
	protected static void run(long millis) {
		final long end = System.nanoTime() + millis * 1000000L;
		runUntil(() -> System.nanoTime() >= end);
	}

	/** Waits for the next activity the app starts and checks its class. */
	protected Intent nextStarted(Class<? extends Activity> expected) {
		final Intent[] next = {null};
		runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Starts the app from its launcher, through the splash, up to the main tabs. */
	protected KioskMainTabActivity startApp() {
		startSplash();
		return openMain();
	}

	protected SplashscreenActivity startSplash() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		splash = Robolectric.buildActivity(SplashscreenActivity.class, nextStarted(SplashscreenActivity.class)).setup();
		return splash.get();
	}

	/** Waits for the splash to open the main tabs, then shows them. */
	protected KioskMainTabActivity openMain() {
		Intent intent = nextStarted(KioskMainTabActivity.class);
		splash.pause().stop().destroy();
		main = Robolectric.buildActivity(KioskMainTabActivity.class, intent).setup();
		return main.get();
	}

	/** The issue list of the section shown by the main screen. */
	protected GridView grid() {
		for (GridView grid : find(main.get().getWindow().getDecorView(), GridView.class)) {
			if (grid.isShown()) {
				return grid;
			}
		}
		throw new AssertionError("no grid shown");
	}

	protected static IssueKiosk issue(String id) {
		return KioskIssueManager.getInstance(RuntimeEnvironment.getApplication()).findIssue(id);
	}

	/** Scrolls the shown grid to the issue and returns its cell. */
	protected IssueGridCellView cell(final String issueId) {
		final GridView grid = grid();
		final IssueGridCellView[] found = {null};
		runUntil(() -> {
			// the list may still be loading or be reloaded (prices): scroll to the issue each time
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (((Issue) grid.getAdapter().getItem(i)).getId().equals(issueId)) {
					grid.setSelection(i);
				}
			}
			for (IssueGridCellView cell : find(grid, IssueGridCellView.class)) {
				if (cell.getIssue() != null && cell.getIssue().getId().equals(issueId)) {
					found[0] = cell;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the button of that id in the issue's cell. */
	protected void tap(String issueId, int buttonId) {
		View button = cell(issueId).findViewById(buttonId);
		assertTrue("enabled", button.isShown() && button.isEnabled());
		button.performClick();
	}

	/** Taps the first button of the latest dialog (positive) or its second (negative). */
	protected static void answerDialog(boolean yes) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	protected static String latestDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		for (TextView text : find(dialog.getWindow().getDecorView(), TextView.class)) {
			texts.add(text.getText().toString());
		}
		return texts.toString();
	}

	/** Every view of the given class under root, in layout order. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	protected static <T extends View> T findOne(View root, Class<T> type) {
		List<T> found = find(root, type);
		assertNotNull(type.getSimpleName(), found.isEmpty() ? null : found.get(0));
		return found.get(0);
	}
}
