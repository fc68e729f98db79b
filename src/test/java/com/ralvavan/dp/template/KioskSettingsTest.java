/*
 * Opens the settings activity from the main tabs and works each of its panels: restore,
 * subscriptions and notifications. openPanel starts the app on its first call, clicks the settings
 * entry, builds KioskSettingsActivity from the intent the tabs started, clicks the panel's title
 * and runs pending fragment transactions so the panel's views exist. StoreBilling is given
 * restorable transactions or purchases before a flow runs, with receipt building the purchase JSON
 * for a SKU. Outcomes are read from dialogs, issue flags, KioskKitController, the push receiver's
 * setting and the push registration the portal stores for the device.
 */
package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.template.kiosk.activities.KioskSettingsActivity;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.PurchaseListener;
import com.ralvavan.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.billing.StoreBilling;
import tr.bimeks.bihaber.R;

/** The settings entry of the main tabs and its panels: restore, subscriptions, notifications. */
@Config(shadows = ConfigStrings.class)
public class KioskSettingsTest extends KioskTestCase {

	/**
	 * Controller of the last opened settings activity, kept so a test can drive its lifecycle.
	 */
	private ActivityController<KioskSettingsActivity> settings;

	/**
	 * Clicks the first shown TextView whose text equals the string resource; when none matches it
	 * throws an AssertionError naming the text.
	 */
	private static void click(Activity activity, int textRes) {
		for (TextView text : find(activity.getWindow().getDecorView(), TextView.class)) {
			if (text.getText().toString().equals(activity.getString(textRes)) && text.isShown()) {
				text.performClick();
				return;
			}
		}
		throw new AssertionError("no " + activity.getString(textRes));
	}

	/** Opens the settings from the main tabs and shows that panel. */
	private ViewGroup openPanel(int titleRes) {
		// Only the first call starts the app and clicks the entry; a later call relies on the test
		// having clicked settings again, as the notifications test does after destroying the
		// activity.
		if (main == null) {
			startApp();
			click(main.get(), R.string.settings);
		}
		settings = Robolectric.buildActivity(KioskSettingsActivity.class, nextStarted(KioskSettingsActivity.class)).setup();
		click(settings.get(), titleRes);
		// Without this the panel's fragment is not attached yet, and lookups into the container
		// find nothing.
		settings.get().getSupportFragmentManager().executePendingTransactions();
		return (ViewGroup) settings.get().findViewById(R.id.settings_panel_container);
	}

	private void restore() {
		openPanel(R.string.settings_restore_title).findViewById(R.id.afdptek_restore_layout_restore_button).performClick();
		View pane = settings.get().getWindow().getDecorView().findViewById(1033);
		run(100);
		// The view with id 1033 must be shown while the restore waits for its confirmation.
		assertTrue(pane.isShown());
		String market = app.getString(R.string.afdptek_market_googleplay);
		// The confirmation text has the market name formatted into it.
		assertTrue(latestDialogMessage().contains(app.getString(R.string.afdptek_restore_are_u_sure, market)));
		answerDialog(true);
	}

	@Test
	public void restoreAsksRunsReportsAndEnds() {
		restore();
		// String.valueOf turns a missing message into the text null, so the poll does not throw
		// before any dialog exists.
		runUntil(() -> String.valueOf(latestDialogMessage()).contains(app.getString(R.string.afdptek_restore_any_purchases_to_restore)));
		answerDialog(true);
		run(100);
		// After the last answer no dialog remains, and the view with id 1033 is hidden again.
		assertEquals(null, latestDialogMessage());
		assertFalse(settings.get().getWindow().getDecorView().findViewById(1033).isShown());
	}

	private static String receipt(String sku) {
		// Minimal purchase JSON with orderId, packageName, productId and purchaseToken; only
		// productId varies with the argument.
		return "{\"orderId\":\"GPA.1\",\"packageName\":\"tr.bimeks.bihaber\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}";
	}

	@Test
	public void restoreBringsBackWhatTheStoreFinds() {
		// Queued before the restore, so the store reports this transaction when the restore asks
		// it.
		StoreBilling.addRestorableTransaction(receipt("tr.bimeks.bihaber.gundem.002"), "signature");
		restore();
		runUntil(() -> String.valueOf(latestDialogMessage()).contains(app.getString(R.string.afdptek_restore_succeed)));
		answerDialog(true);
		runUntil(() -> issue("gundem-002").isAcquired());
	}

	@Test
	public void buyingAnIssueThePortalAlreadyHoldsOffersTheRestore() {
		startApp();
		String sku = "tr.bimeks.bihaber.gundem.002";
		// Waits for the cell's price, so the product details are loaded before the buy.
		runUntil(() -> "9,99 TL".equals(((TextView) cell("gundem-002").findViewById(R.id.AF_issuePrice)).getText().toString()));
		StoreBilling.setPurchase(sku, receipt(sku), "signature");
		tap("gundem-002", R.id.AF_issueBuyButton);
		runUntil(() -> issue("gundem-002").isAcquired());
		// paid again in the store while the portal holds it already
		StoreBilling.setPurchase(sku, receipt(sku), "signature");
		// The acquired flag is cleared by hand so onBuyClicked buys again, while the portal still
		// holds the issue.
		issue("gundem-002").setAcquired(false);
		KioskIssueManager.getInstance(app).onBuyClicked(issue("gundem-002"));
		String market = app.getString(R.string.afdptek_market_googleplay);
		runUntil(() -> String.valueOf(latestDialogMessage()).contains(app.getString(R.string.afdptek_restore_issue_already_bought, market)));
	}

	@Test
	public void theSubscriptionsPanelListsTheFirstTitlesProductsAndASubscribeEndsUnpaid() {
		ListView list = findOne(openPanel(R.string.subscriptions), ListView.class);
		// Two rows: a title at 0 and a product at 1, read through the adapter rather than from the
		// screen.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gündem abonelik", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("month", ((TextView) row.findViewById(R.id.subscription_time_interval)).getText().toString());
		assertEquals("29,99 TL", ((TextView) row.findViewById(R.id.subscription_price)).getText().toString());

		// the failure reaches the app's purchase listeners; the list is usable again once the panel resumes
		final List<ConnectionError> cancelled = new ArrayList<ConnectionError>();
		// A dynamic proxy answers every PurchaseListener method with null, which suits methods
		// returning void, and records only the error that cancelSubscription receives as its
		// second argument.
		KioskIssueManager.getInstance(app).addListener2((PurchaseListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PurchaseListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("cancelSubscription")) {
						cancelled.add((ConnectionError) args[1]);
					}
					return null;
				}));
		list.performItemClick(row, 1, 1);
		// The list stays disabled while the purchase runs.
		assertFalse(list.isEnabled());
		runUntil(() -> !cancelled.isEmpty());
		assertTrue(cancelled.get(0).getMessage(), cancelled.get(0).getMessage().contains("was not paid"));
		assertFalse(KioskKitController.getInstance(app).isSubscribed());
		// Pausing and resuming the settings is what enables the list again.
		settings.pause().resume();
		assertTrue(list.isEnabled());
	}

	@Test
	public void theNotificationSwitchesReachTheKitAndAreKeptAfterARestart() {
		ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Turns on the network provider so the location toggle has a provider to use.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final KioskKitController kit = KioskKitController.getInstance(app);
		int[] toggles = {R.id.settings_notifications_settings_allow_notifications_togglebutton,
				R.id.settings_notifications_settings_allow_download_togglebutton, R.id.settings_notifications_settings_allow_localization_togglebutton};
		ViewGroup panel = openPanel(R.string.notifications);
		panel.findViewById(toggles[0]).performClick();
		// The subscription completes asynchronously, so the test waits for it before flipping the
		// other two toggles.
		runUntil(() -> kit.isSubscribedToNotifications());
		panel.findViewById(toggles[1]).performClick();
		panel.findViewById(toggles[2]).performClick();
		assertTrue(PushReceiver.isDownloadInBackgroundAllowed(app));
		assertTrue(kit.isDeviceLocationAllowed());
		// the device's location reaches the portal with its push registration
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(41.01);
		location.setLongitude(28.97);
		device.simulateLocation(location);
		// The app's log line is the signal that the location was sent.
		runUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> "Notifications location updated".equals(log.msg)));
		// The longitude must equal the simulated one exactly, since the delta is 0, in the
		// registration stored for this device's id.
		assertEquals(28.97, portal.getPortal().getPushRegistration(DeviceUtils.getOpenUDID(app)).get("long").getAsDouble(), 0);

		// Destroys the settings and opens them again from the same main tabs, so the toggles must
		// come back from persisted state.
		settings.pause().stop().destroy();
		click(main.get(), R.string.settings);
		panel = openPanel(R.string.notifications);
		for (int toggle : toggles) {
			assertTrue(((ToggleButton) panel.findViewById(toggle)).isChecked());
		}
		// off: the kit drops the registration, and background download goes off with it
		panel.findViewById(toggles[0]).performClick();
		runUntil(() -> !kit.isSubscribedToNotifications());
		// Turning notifications off also turns off background download.
		assertFalse(PushReceiver.isDownloadInBackgroundAllowed(app));
	}

	@Test
	public void theMainTabsShowTheirPaneOnObtainAfterSettings() {
		openPanel(R.string.notifications);
		main.pause().resume();
		settings.pause().stop().destroy();
		// the pane gets its spinner when a lock reaches the main tabs
		ViewGroup pane = (ViewGroup) main.get().getWindow().getDecorView().findViewById(1033);
		// The view with id 1033 starts with no children; obtaining must add exactly one.
		assertEquals(0, pane.getChildCount());
		tap("gundem-001", R.id.AF_issueBuyButton);
		runUntil(() -> pane.getChildCount() == 1);
	}
}
