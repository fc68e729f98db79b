/*
 * Drives the issue cells of the kiosk grid. Each test starts the app, taps a cell's button or the
 * cell itself, then waits until the app's state shows the expected outcome: issue flags, the value
 * KioskPreferences stores under the issue id, files on disk, dialogs, notifications or which
 * button the cell shows. Some tests first post a QueueBlocker to the app's serial task queue, so a
 * download asked for afterwards stays queued until the blocker's latch is released. That gap lets
 * a test register a progress listener or cancel before the download runs. DownloadRecorder and
 * PurchaseRecorder are no-op listeners that tests subclass anonymously to catch one callback.
 */
package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.preferences.PurchaseListener;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tr.bimeks.bihaber.R;

/** The actions of an issue cell: obtain, buy, download with progress, cancel, delete, update. */
public class IssueActionsTest extends KioskTestCase {

	/** Holds the app's task queue (one worker) until released, so a download stays queued. */
	static class QueueBlocker extends Task<Void, Void, Void> {
		/**
		 * Counted down once by the test; until then process keeps the queue's worker busy, so
		 * every task posted to the same serial queue after it waits.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		@Override
		protected Void process(Void input) throws Exception {
			// If the test never counts down, this waits forever and the serial tasks behind it
			// never run.
			release.await();
			return null;
		}
	}

	/**
	 * Must be called before the action whose task should be held, since only tasks posted after
	 * the blocker wait behind it; the blocker is returned so the test can release it.
	 */
	private QueueBlocker block() {
		QueueBlocker blocker = new QueueBlocker();
		TasksManagerProxy.getInstance(app).postSerial(blocker);
		return blocker;
	}

	/** Taps the free issue's obtain and waits until its download is queued. */
	private void obtain(final String issueId) {
		tap(issueId, R.id.AF_issueBuyButton);
		// Both conditions are needed: the acquired flag can turn true before the preference stored
		// under the issue id is written, and the cancel test later expects that preference to be
		// cleared again.
		runUntil(() -> issue(issueId).isAcquired() && KioskPreferences.getPreference(app, issueId) != null);
	}

	/** Whether the issue's cell on screen shows that view. */
	private boolean shown(String issueId, int viewId) {
		// isShown is true only when the view and all its ancestors are visible and attached, so a
		// button inside another state panel of the cell counts as not shown.
		return cell(issueId).findViewById(viewId).isShown();
	}

	@Test
	public void obtainingAFreeIssueDownloadsItWithProgress() {
		startApp();
		// Posted before obtain so the download queues behind it and the listener below is in place
		// before any progress is reported.
		QueueBlocker queued = block();
		obtain("gundem-001");
		// each progress of the download, as the issue's cell shows it
		final GridView grid = grid();
		// Collects the progress bar's value at each callback in which the cell is in its
		// downloading state.
		final List<Integer> cellProgress = new ArrayList<Integer>();
		ZaveDownloadManager.getInstance(app).addListener(new DownloadRecorder() {
			@Override
			public void onProgressChanged(String issueId, int globalProgress, int firstPartProgress) {
				// Asks the adapter for a freshly bound view at the issue's position, so each
				// callback sees the cell as the adapter binds it at that moment rather than a
				// stale view.
				View cell = grid.getAdapter().getView(position(grid, "gundem-001"), null, grid);
				// Records only when both the downloading panel and the dual progress bar are
				// visible; callbacks that come before the cell switches state add nothing.
				if (cell.findViewById(R.id.AF_issueGridPanelStateDownloading).getVisibility() == View.VISIBLE
						&& cell.findViewById(R.id.AF_issueDualProgressBar).getVisibility() == View.VISIBLE) {
					cellProgress.add(((ProgressBar) cell.findViewById(R.id.AF_issueDualProgressBar)).getProgress());
				}
			}
		});
		// Releasing the latch lets the queued download start, now with the listener attached.
		queued.release.countDown();
		runUntil(() -> issue("gundem-001").isDownloaded());
		assertFalse(cellProgress.isEmpty());
		// The last recorded value must be 100: a run recording 12, 57, 100 passes, one that stops
		// at 57 fails.
		assertEquals(100, (int) cellProgress.get(cellProgress.size() - 1));
		// the issue's notification tells the download's end (its 500 ms progress updates are
		// too slow for the local portal)
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification("gundem-001", 0);
		assertEquals("Gündem Sayı 1", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.afdptek_notif_success_txt), notification.extras.getString(Notification.EXTRA_TEXT));
		// The read button appears only once the download has ended, so the test waits for it
		// rather than asserting at once.
		runUntil(() -> shown("gundem-001", R.id.AF_issueReadButton));
		assertTrue(KioskIssueManager.getInstance(app).getAcquiredIssues().contains(issue("gundem-001")));
	}

	@Test
	public void aTapOnAFreeIssueOutsideItsButtonsObtainsIt() {
		startApp();
		// The click goes to the cell's root view, not a button, so the cell's own click handling
		// must start the obtain and the download.
		cell("ekonomi-001").performClick();
		runUntil(() -> issue("ekonomi-001").isAcquired() && issue("ekonomi-001").isDownloaded());
	}

	@Test
	public void buyingAPricedIssueEndsUnpaid() {
		startApp();
		// A one-element array lets the anonymous listener store the failed issue's id from inside
		// its callback.
		final String[] failed = {null};
		KioskIssueManager.getInstance(app).addListener2(new PurchaseRecorder() {
			@Override
			public void cancelIssueOrder(Issue issue, String orderTID) {
				failed[0] = issue.getId();
			}
		});
		tap("gundem-003", R.id.AF_issueBuyButton);
		runUntil(() -> failed[0] != null);
		// Extra run time after the cancel callback lets the cell and the issue's flags settle
		// before they are checked.
		run(300);
		assertEquals("gundem-003", failed[0]);
		assertFalse(issue("gundem-003").isAcquired());
		assertFalse(issue("gundem-003").isBuying());
		assertTrue(shown("gundem-003", R.id.AF_issueBuyButton));
		// The view with id 1033 in the activity's window must be hidden again once the purchase
		// has ended.
		assertFalse(main.get().getWindow().getDecorView().findViewById(1033).isShown());
	}

	@Test
	public void offlineThePageViewCannotBuyAnIssue() {
		startApp();
		cell("gundem-003");
		// the pages part of the shown display mode switch
		for (DisplayModeButton modes : find(main.get().getWindow().getDecorView(), DisplayModeButton.class)) {
			// Several DisplayModeButton views may exist; only the visible ones are switched to
			// their second child.
			if (modes.isShown()) {
				modes.getChildAt(1).performClick();
			}
		}
		// Clearing the active network alone does not notify the app; the broadcast below is what
		// its connectivity receivers react to.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// the list is built again offline: the page's buy button ends up shown and disabled
		runUntil(() -> {
			for (IssuePageCellView page : find(main.get().getWindow().getDecorView(), IssuePageCellView.class)) {
				// Pages without an issue are skipped, and only the visible page of gundem-003
				// decides the result.
				if (page.isShown() && page.getIssue() != null && page.getIssue().getId().equals("gundem-003")) {
					View buy = page.findViewById(R.id.AF_issueBuyButton);
					// The first matching page settles the answer; when none is visible yet, the
					// false below keeps the wait going.
					return buy.isShown() && !buy.isEnabled();
				}
			}
			return false;
		});
	}

	@Test
	public void aRunningDownloadCanBeCancelled() {
		startApp();
		// the download waits behind another task of the queue
		QueueBlocker queued = block();
		// The blocker is released in finally so a failing assertion does not leave the serial
		// queue's worker blocked.
		try {
			obtain("gundem-001");
			runUntil(() -> shown("gundem-001", R.id.AF_issueCancelDownloadButton));
			tap("gundem-001", R.id.AF_issueCancelDownloadButton);
			// The cancel button asks for confirmation first; the yes answer below confirms it.
			runUntil(() -> latestDialogMessage() != null);
			assertTrue(latestDialogMessage().contains(app.getString(R.string.afdptek_dialog_text_cancel_download)));
			answerDialog(true);
			// A confirmed cancel clears the started flag and removes the issue's stored
			// preference.
			runUntil(() -> !issue("gundem-001").isDownloadStarted());
			assertNull(KioskPreferences.getPreference(app, "gundem-001"));
			runUntil(() -> shown("gundem-001", R.id.AF_issueDownloadButton));
		} finally {
			// The release comes after the cancellation, so the download that was queued behind the
			// blocker must not run.
			queued.release.countDown();
		}
		run(500);
		// The 500 ms run gives the queue time to process whatever was left after the release; the
		// issue must still not be downloaded.
		assertFalse(issue("gundem-001").isDownloaded());
	}

	@Test
	public void deletingRemovesTheDownloadedContent() {
		startApp();
		obtain("gundem-001");
		runUntil(() -> issue("gundem-001").isDownloaded() && shown("gundem-001", R.id.AF_issueDeleteContentButton));
		// The path is the download manager's final destination for the issue, the same place the
		// download wrote to.
		File content = new File(ZaveDownloadManager.getInstance(app).getFinalDestPath("gundem-001"));
		assertTrue(content.exists());
		tap("gundem-001", R.id.AF_issueDeleteContentButton);
		// Waits for both the deleting flag to clear and the file to disappear, since deletion can
		// finish after the tap returns.
		runUntil(() -> !issue("gundem-001").isDeleting() && !content.exists());
		assertFalse(issue("gundem-001").isDownloaded());
		runUntil(() -> shown("gundem-001", R.id.AF_issueDownloadButton));
	}

	@Test
	public void aChangedSourcePromptsForTheUpdate() {
		startApp();
		obtain("gundem-001");
		runUntil(() -> issue("gundem-001").isDownloaded());
		// The value the download stored is kept to compare against once the update has run.
		final String current = KioskPreferences.getPreference(app, "gundem-001");
		// the issue is of an older version than the portal's
		KioskPreferences.putPreference(app, "gundem-001", "older-version");
		// With a stale stored value, read shows the update prompt instead of opening the issue.
		tap("gundem-001", R.id.AF_issueReadButton);
		runUntil(() -> latestDialogMessage() != null);
		assertTrue(latestDialogMessage().contains(app.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__)));
		answerDialog(true);
		// Accepting downloads the issue again, which writes back the same value the first download
		// stored.
		runUntil(() -> current.equals(KioskPreferences.getPreference(app, "gundem-001")) && issue("gundem-001").isDownloaded());
	}

	@Test
	public void decliningTheUpdateOfADownloadReleasesTheScreen() {
		startApp();
		obtain("gundem-001");
		runUntil(() -> issue("gundem-001").isDownloaded() && shown("gundem-001", R.id.AF_issueDeleteContentButton));
		// Deleting first makes the cell offer download instead of read.
		tap("gundem-001", R.id.AF_issueDeleteContentButton);
		runUntil(() -> shown("gundem-001", R.id.AF_issueDownloadButton));
		// the issue's last download was of an older version than the portal's
		KioskPreferences.putPreference(app, "gundem-001", "older-version");
		tap("gundem-001", R.id.AF_issueDownloadButton);
		runUntil(() -> latestDialogMessage() != null);
		assertTrue(latestDialogMessage().contains(app.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__)));
		// Declining must release the screen and start no download.
		answerDialog(false);
		run(500);
		assertFalse("screen locked", main.get().getWindow().getDecorView().findViewById(1033).isShown());
		assertFalse(issue("gundem-001").isDownloadStarted());
	}

	/**
	 * Linear search over the adapter's items by issue id, casting every item to Issue; an absent
	 * id throws an AssertionError carrying that id, so the test fails instead of using a bad
	 * position.
	 */
	private static int position(GridView grid, String issueId) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Issue) grid.getAdapter().getItem(i)).getId().equals(issueId)) {
				return i;
			}
		}
		throw new AssertionError(issueId);
	}

	/** A download listener that records nothing; tests override what they watch. */
	static class DownloadRecorder implements ZaveDownloadManager.ZaveDownloadListener {
		public void onExceptionOccurred(String issueId, Exception e) {
		}

		public void onCanceled(String issueId) {
		}

		public void onProgressChanged(String issueId, int globalProgress, int firstPartProgress) {
		}

		public void onCompleted(String issueId) {
		}

		public void onFirstPartCompleted(String issueId, boolean hasLinkedTasks) {
		}
	}

	/** A PurchaseListener that records nothing; tests override what they watch. */
	static class PurchaseRecorder implements PurchaseListener {
		public void launchApp() {
		}

		public void readIssue(Issue issue) {
		}

		public void showMessage(String message) {
		}

		public void downloadIssue(Issue issue) {
		}

		public void removeIssue(Issue issue) {
		}

		public void validateIssueOrder(Issue issue, String transactionReceipt) {
		}

		public void cancelIssueOrder(Issue issue, String error) {
		}

		public void validateSubscription(Product product, String transactionReceipt) {
		}

		public void cancelSubscription(String sku, ConnectionError retCode) {
		}
	}
}
