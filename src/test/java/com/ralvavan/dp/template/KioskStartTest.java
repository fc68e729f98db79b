/*
 * Robolectric tests that start the app with KioskTestCase's helpers and check what its screens
 * show. Most tests call startApp (launcher, splash, then main tabs); the demo test stops at the
 * splash and opens the main tabs itself. Each test then drives the main looper with runUntil or
 * run while the app's own threads talk to the local portal server. Views are read by walking the
 * main activity's decor view. The base class's app, portal and main fields are shared, and the
 * restart test replaces main.
 */
package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.utils.widgets.AsyncAnimImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import tr.bimeks.bihaber.R;

/** The start: launcher, splash and main tabs filled from the portal, their sections, modes and banners. */
public class KioskStartTest extends KioskTestCase {

	@Test
	public void launchShowsThePortalIssuesInTheStore() {
		startApp();
		GridView grid = grid();
		// the readyForSale issues of the portal, each with its title and its action
		Map<String, String> actions = new HashMap<String, String>();
		// getView with a null convertView builds a new cell for each adapter position, so every
		// issue is read, including those scrolled off screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			IssueGridCellView cell = (IssueGridCellView) grid.getAdapter().getView(i, null, grid);
			String title = ((TextView) cell.findViewById(R.id.AF_issueTitle)).getText().toString();
			actions.put(title, ((Button) cell.findViewById(R.id.AF_issueBuyButton)).getText().toString());
		}
		// The map is keyed by title, so the check ignores grid order.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Gündem Sayı 1", "Obtain");
		expected.put("Gündem Sayı 2", "Buy");
		expected.put("Gündem Sayı 3", "Buy");
		expected.put("Ekonomi Kasım", "Obtain");
		assertEquals(expected, actions);
		// the cover of the first cell comes from the portal
		final AsyncAnimImageView cover = (AsyncAnimImageView) cell(issueIdAt(grid, 0)).findViewById(R.id.AF_issueCover);
		// The cover loads asynchronously, so the looper is pumped until a drawable is set;
		// runUntil fails after 20 s.
		runUntil(() -> cover.getAsyncImageView().getDrawable() != null);
	}

	private static String issueIdAt(GridView grid, int position) {
		// The adapter's items are the kioskkit Issue model, and tests address issues by its id
		// rather than by the shown title.
		return ((com.ralvavan.dp.kioskkit.model.Issue) grid.getAdapter().getItem(position)).getId();
	}

	@Test
	public void theLibraryListsTheAcquiredIssues() {
		startApp();
		// gundem-001 is one of the issues whose button reads "Obtain" in the first test.
		tap("gundem-001", R.id.AF_issueBuyButton);
		runUntil(() -> issue("gundem-001").isAcquired());
		tab(R.string.library).performClick();
		GridView library = grid();
		// The library grid fills asynchronously, so wait until it holds exactly the one acquired
		// issue.
		runUntil(() -> library.getAdapter().getCount() == 1);
		assertEquals("gundem-001", issueIdAt(library, 0));
		// Acquiring an issue does not remove it from the available list: all four portal issues
		// remain.
		assertEquals(4, KioskIssueManager.getInstance(app).getAvailableIssues().size());
	}

	@Test
	public void theDisplayModeIsKeptAfterARestart() {
		startApp();
		ViewSwitcher switcher = (ViewSwitcher) grid().getParent();
		// The second child of the DisplayModeButton switches the ViewSwitcher that holds the grid
		// to its second view.
		findOne(main.get().getWindow().getDecorView(), DisplayModeButton.class).getChildAt(1).performClick();
		assertEquals(1, switcher.getDisplayedChild());
		assertTrue(switcher.getChildAt(1).isShown());
		// Destroying the activity and clearing the KioskPreferences singleton means the restarted
		// screen cannot reuse the in-memory preferences object, so the check at the end shows that
		// the mode was persisted.
		main.pause().stop().destroy();
		KioskPreferences.instance = null;

		main = Robolectric.buildActivity(KioskMainTabActivity.class).setup();
		// find returns views in layout order, so this is the first ViewSwitcher on the new screen.
		ViewSwitcher restarted = find(main.get().getWindow().getDecorView(), ViewSwitcher.class).get(0);
		assertEquals(1, restarted.getDisplayedChild());
	}

	@Test
	public void aTaskNotificationOpensTheLibrary() {
		startApp();
		// The launcher is started with an extra_tab value, as a task notification's intent would
		// carry it.
		Intent fromNotification = new Intent(app, LauncherActivity.class).putExtra("extra_tab", 71);
		Robolectric.buildActivity(LauncherActivity.class, fromNotification).setup();
		// nextStarted waits until the launcher starts the main tabs, and the new activity is built
		// from that intent so it sees the extra.
		main = Robolectric.buildActivity(KioskMainTabActivity.class, nextStarted(KioskMainTabActivity.class)).setup();
		assertTrue(tab(R.string.library).isSelected());
		assertFalse(tab(R.string.store).isSelected());
	}

	@Test
	public void offlineShowsTheNoInternetBanner() {
		startApp();
		ErrorView banner = findOne(main.get().getWindow().getDecorView(), ErrorView.class);
		assertFalse(banner.isShown());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports no active network, and the broadcast tells the app's receivers that
		// connectivity was lost.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Half a second of looper time lets the receiver run and the banner appear.
		run(500);
		assertTrue(banner.isShown());
		assertEquals(app.getString(R.string.template_error_no_internet), banner.getText().toString());
	}

	@Test
	public void aServer503ShowsItsBannerUntilThePortalAnswers() {
		startApp();
		final ErrorView banner = findOne(main.get().getWindow().getDecorView(), ErrorView.class);
		// Once the portal is set unavailable, the buy tap sends a request that fails with the
		// server error.
		portal.setUnavailable(true);
		tap("gundem-001", R.id.AF_issueBuyButton);
		runUntil(() -> banner.isShown());
		assertEquals(app.getString(R.string.template_error_server), banner.getText().toString());
		// The banner must stay up for three seconds while the portal still refuses.
		run(3000);
		assertTrue(banner.isShown());
		portal.setUnavailable(false);
		runUntil(() -> !banner.isShown());
	}

	@Test
	public void theDemoNoticeShowsItsDialogAndTheAppGoesOn() throws Exception {
		// Only the splash is started, so the connection can be re-initialized while the splash
		// waits, before the main tabs open.
		startSplash();
		// the connection starts on a certificate without the app's licence while the splash waits
		pointAtPortal();
		runUntil(() -> latestDialogMessage() != null);
		// latestDialogMessage joins every TextView of the shown dialog, so the failure message
		// lists all of its texts.
		assertTrue(latestDialogMessage(), latestDialogMessage().contains(app.getString(R.string.dp_connection_error_DemoEnable)));
		answerDialog(true);
		openMain();
		// After the dialog is accepted the app carries on, and the store loads all four portal
		// issues.
		runUntil(() -> grid().getAdapter().getCount() == 4);
	}

	/** The tab of the main screen with that title. */
	private View tab(int titleRes) {
		for (TextView text : find(main.get().getWindow().getDecorView(), TextView.class)) {
			// Only shown labels count, so a hidden view with the same text is not taken for the
			// tab.
			if (text.getText().toString().equals(app.getString(titleRes)) && text.isShown()) {
				return text;
			}
		}
		throw new AssertionError("no tab " + app.getString(titleRes));
	}
}
