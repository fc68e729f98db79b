/*
 * Tests push handling from delivery to the screen. The subscribe step registers the device through
 * PushController for one title and waits until the kit reports the subscription. The deliver
 * helper broadcasts a message with the receive action to the manifest's receiver, then builds and
 * runs the service it started, because Robolectric only records started services. The shown helper
 * waits until the notification manager holds a notification with a given id. The tests check the
 * notification text, tap and dismiss intents, stacking of alerts per channel, and the background
 * download of a pushed issue up to opening it in the reader.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.template.KioskTestCase;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;
import com.ralvavan.store.push.GoogleIntentService;
import com.ralvavan.utils.notifications.NotificationStackWrapper;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Push messages as the GCM service delivers them to the manifest's receiver, once the device has
 * subscribed to notifications from the settings' PushController.
 */
public class PushReceiverTest extends KioskTestCase {

	@Before
	public void subscribe() {
		final KioskKitController kit = KioskKitController.getInstance(app);
		// Waits until the kit exposes a push manager before PushController is initialized and
		// subscribes.
		runUntil(() -> kit.getPushManager() != null);
		PushController push = PushController.getInstance(app);
		push.initialize("123456789");
		push.subscribeToNotifications(Arrays.asList("bihaber-gundem"));
		// The subscription completes asynchronously; tests begin only once the kit reports it.
		runUntil(() -> kit.isSubscribedToNotifications());
	}

	/** Hands a GCM message to the receiver of the manifest, then runs the service it starts. */
	private void deliver(Intent message) {
		// Sent as an ordered broadcast with no receiver permission; the receiver reacts by
		// starting a service, which the shadow records instead of running.
		app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"), null);
		runUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// The service is created and then given one start command with flags 0 and start id 1.
		Robolectric.buildService(GoogleIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private Notification shown(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		runUntil(() -> shadowOf(manager).getNotification(id) != null);
		return shadowOf(manager).getNotification(id);
	}

	private Intent alert(String text) {
		// The alert text goes in a JSON object under "aps", and the title and issue ids ride along
		// as extras that the tap intent must carry back.
		return new Intent().putExtra("aps", "{\"alert\":\"" + text + "\"}").putExtra("titleId", "bihaber-gundem").putExtra("issueId", "gundem-003");
	}

	@Test
	public void aTapOnThePushNotificationOpensTheLauncherWithTheExtras() throws Exception {
		deliver(alert("Yeni sayı"));
		// The alert channel constant doubles as the notification id.
		Notification notification = shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT);
		assertEquals("Yeni sayı", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notification.contentIntent.send();
		Intent tapped = nextStarted(LauncherActivity.class);
		assertTrue(tapped.getBooleanExtra(PushReceiver.EXTRA_PUSH_RECEIVED, false));
		assertEquals("gundem-003", tapped.getStringExtra(PushReceiver.EXTRA_PUSH_ISSUE));
		// Masking with the flag checks that CLEAR_TOP is set whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// the launcher hands the extras on to the app's start
		Robolectric.buildActivity(LauncherActivity.class, tapped).setup();
		assertEquals("bihaber-gundem", nextStarted(SplashscreenActivity.class).getStringExtra(PushReceiver.EXTRA_PUSH_TITLE));
	}

	@Test
	public void twoPushesStackAndDismissingClearsTheStack() throws Exception {
		deliver(alert("Birinci"));
		shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT);
		deliver(alert("İkinci"));
		// The second alert is posted under the same id, and the test waits until the
		// notification's count reaches 2.
		runUntil(() -> shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT).number == 2);
		Notification stacked = shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT);
		// Both shown alerts are kept in the stack stored for the alert channel, and the title sums
		// them up as "2 new alerts".
		assertEquals(2, NotificationStackWrapper.loadDisplayedNotifications(app, PushReceiver.NOTIFICATION_CHANNEL_ALERT).size());
		assertEquals("2 new alerts", stacked.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The delete intent stands in for the user swiping the stacked notification away; the
		// stored stack must then empty.
		stacked.deleteIntent.send();
		runUntil(() -> NotificationStackWrapper.loadDisplayedNotifications(app, PushReceiver.NOTIFICATION_CHANNEL_ALERT).size() == 0);
	}

	@Test
	public void dismissingTheAlertAfterAContentPushClearsTheAlertStack() throws Exception {
		deliver(alert("Birinci"));
		Notification alert = shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT);
		// With background download off, the content-available push must post a notification on the
		// new-content channel.
		PushController.getInstance(app).allowDownloadInBackground(false);
		deliver(new Intent().putExtra("aps", "{\"alert\":\"Yeni\",\"content-available\":true}"));
		shown(PushReceiver.NOTIFICATION_CHANNEL_NEW_CONTENT);
		// Dismissing the alert clears only the alert channel's stack; the new-content stack keeps
		// its one entry.
		alert.deleteIntent.send();
		runUntil(() -> NotificationStackWrapper.loadDisplayedNotifications(app, PushReceiver.NOTIFICATION_CHANNEL_ALERT).size() == 0);
		assertEquals(1, NotificationStackWrapper.loadDisplayedNotifications(app, PushReceiver.NOTIFICATION_CHANNEL_NEW_CONTENT).size());
	}

	@Test
	public void aPushForAnIssueDownloadsItInBackground() {
		PushController.getInstance(app).allowDownloadInBackground(true);
		// A plain "message" naming issue gundem-001 of bihaber-gundem, with background download
		// allowed, must end with that issue downloaded.
		deliver(new Intent().putExtra("message", "issue:gundem-001:bihaber-gundem"));
		runUntil(() -> ZaveDownloadManager.getInstance(app).isDownloaded("gundem-001"));
	}

	@Test
	public void aTapOnAPushNamingADownloadedIssueOpensItInTheReader() throws Exception {
		startApp();
		// Reuses the download test so the issue is already on disk when the alert naming it
		// arrives.
		aPushForAnIssueDownloadsItInBackground();
		deliver(alert("Yeni sayı").putExtra("issueId", "gundem-001"));
		shown(PushReceiver.NOTIFICATION_CHANNEL_ALERT).contentIntent.send();
		// Each activity is set up by hand from the intent the previous one started: the launcher,
		// then the main tab, which must start the reader on the issue's download path.
		Robolectric.buildActivity(LauncherActivity.class, nextStarted(LauncherActivity.class)).setup();
		Robolectric.buildActivity(KioskMainTabActivity.class, nextStarted(KioskMainTabActivity.class)).setup();
		assertEquals(ZaveDownloadManager.getInstance(app).getFinalDestPath("gundem-001"),
				nextStarted(ReaderActivity.class).getStringExtra(ReaderFactory.EXTRA_DOCUMENT_PATH));
	}
}
