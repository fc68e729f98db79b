/*
 * Tests purchases, transaction restore, subscriptions, store prices and push through
 * KioskKitController. The class is its own KioskKitPurchaseListener: the two callbacks write
 * volatile fields, and awaitPurchase polls them until either one is set. StoreBilling's static
 * setters decide what the billing side answers. Without setPurchase, a priced purchase ends
 * unpaid; setPrice and addRestorableTransaction feed prices and restorable receipts. The push
 * tests register through GoogleCloudMessaging and deliver a message to GoogleIntentService by
 * starting it through Robolectric.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.GoogleIntentService;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import standin.billing.StoreBilling;

/**
 * Purchases, restore, subscriptions and prices through the store-billing stand-in (unpaid unless the test says so),
 * and the push registration through the GCM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskKitStoreTest extends KioskKitTestBase implements KioskKitPurchaseListener {

    /**
     * volatile so that a write from whichever thread runs the callback is seen by the polling loop
     * in awaitPurchase.
     */
    private volatile String completed;
    private volatile ConnectionError failed;

    @Override
    public void onPurchaseCompleted(String requestId, String productId) {
        completed = productId;
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean flag) {
        // The boolean flag is not recorded; only the error is checked.
        failed = error;
    }

    /**
     * Returns on either outcome. A test that buys twice must clear the field left by the first
     * purchase, or the second wait ends at once.
     */
    private void awaitPurchase() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return completed != null || failed != null;
            }
        });
    }

    /** A store receipt as Google Play gives it. */
    private static String receipt(String sku) {
        // The receipt is built by plain concatenation with no escaping, so a sku must not contain
        // quotes. The purchase token is "token-" followed by the sku.
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"tr.bimeks.bihaber\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    @Test
    public void buysAFreeIssue() throws Exception {
        connectAndLoad();
        // The returned error only says whether the request was accepted; the real outcome arrives
        // through the listener. A free issue then counts as the single purchased issue.
        ConnectionError result = kk.buyIssue(ctx, kk.getIssue("gundem-001"), this);
        assertEquals(ConnectionErrorType.NoError, result.getType());
        awaitPurchase();
        assertEquals("gundem-001", completed);
        assertTrue(kk.getIssue("gundem-001").isAcquired());
        assertEquals(1, kk.numberOfPurchasedIssues());
    }

    @Test
    public void aPricedIssueStaysUnpaidUnlessTheStoreTakesThePayment() throws Exception {
        connectAndLoad();
        // No purchase is set for this sku, so the store takes no payment. The failure is
        // ActionFailedError with "was not paid" in its message, and the issue stays unacquired.
        kk.buyIssue(ctx, kk.getIssue("gundem-002"), this);
        awaitPurchase();
        assertEquals(ConnectionErrorType.ActionFailedError, failed.getType());
        assertTrue(failed.getMessage(), failed.getMessage().contains("was not paid"));
        assertFalse(kk.getIssue("gundem-002").isAcquired());

        // the test has the store take the payment: the server validates the receipt
        failed = null;
        String sku = "tr.bimeks.bihaber.gundem.002";
        StoreBilling.setPurchase(sku, receipt(sku), "signature");
        kk.buyIssue(ctx, kk.getIssue("gundem-002"), this);
        awaitPurchase();
        // Comparing null with type plus message makes an unexpected failure print its reason in
        // the assert message.
        assertEquals(null, failed == null ? null : failed.getType() + " " + failed.getMessage());
        assertEquals("gundem-002", completed);
        assertTrue(kk.getIssue("gundem-002").isAcquired());
        assertEquals("gundem-002", kk.getPurchasedIssues().get(0).getId());
    }

    @Test
    public void restoresNothingByDefault() throws Exception {
        connectAndLoad();
        final ConnectionError[] restored = new ConnectionError[1];
        kk.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
                // With nothing to restore, the retrieved list is empty and the final callback
                // reports NoTransactionsToRestore.
                assertTrue(transactions.isEmpty());
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int position, int total) {
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                restored[0] = error;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return restored[0] != null;
            }
        });
        assertEquals(ConnectionErrorType.NoTransactionsToRestore, restored[0].getType());
        // The restore must also have ended its restoring state.
        assertFalse(kk.isTransactionsRestoring());
    }

    @Test
    public void restoresATransactionTheStoreFinds() throws Exception {
        connectAndLoad();
        String sku = "tr.bimeks.bihaber.gundem.003";
        StoreBilling.addRestorableTransaction(receipt(sku), "signature");
        // Copy-on-write so the polling loop can read the list while callbacks append to it.
        final List<Object> events = new CopyOnWriteArrayList<Object>();
        kk.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
                events.add(transactions.size());
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int position, int total) {
                events.add(position + "/" + total);
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                events.add(error.getType());
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait also covers gundem-003 becoming acquired, so the restored purchase has
                // been applied before the events are checked.
                return events.size() == 3 && kk.getIssue("gundem-003").isAcquired();
            }
        });
        // The event order is the count of found transactions (1), progress "0/1" with a zero-based
        // position, then NoError.
        assertEquals("[1, 0/1, NoError]", events.toString());
    }

    @Test
    public void subscribesToATitle() throws Exception {
        connectAndLoad();
        assertEquals(2, kk.getSubscriptions().size());
        assertFalse(kk.isSubscribed());

        String sku = "tr.bimeks.bihaber.gundem.monthly";
        StoreBilling.setPurchase(sku, receipt(sku), "signature");
        // Subscribing needs both the product and the id of its title. Once it completes, no
        // subscription purchase is left pending.
        kk.subscribeForProduct(kk.getProductWithId("gundem-monthly"), "bihaber-gundem", this);
        awaitPurchase();
        assertEquals("gundem-monthly", completed);
        assertTrue(kk.loadSubscriptionsPurchasing().isEmpty());

        // isSubscribed turns true only after the user's subscriptions for the title are requested.
        // The other title's ekonomi-yearly stays unsubscribed.
        kk.requestUserSubscriptionsForTitleId("bihaber-gundem");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return kk.isSubscribed();
            }
        });
        assertEquals("gundem-monthly", kk.getAllSubscribedProducts().get(0).getId());
        assertFalse(kk.getProductWithId("ekonomi-yearly").isSubscribed());
    }

    @Test
    public void writesTheStorePricesIntoTheIssues() throws Exception {
        // Prices are set before connectAndLoad so the loaded issues take them up. A null price
        // leaves the issue's price null.
        StoreBilling.setPrice("tr.bimeks.bihaber.gundem.002", "2.99");
        StoreBilling.setPrice("tr.bimeks.bihaber.gundem.003", null);
        connectAndLoad();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "2.99".equals(kk.getIssue("gundem-002").getPrice());
            }
        });
        assertEquals(null, kk.getIssue("gundem-003").getPrice());
        // The formatted price is the store price, a space and the currency symbol of the default
        // locale, for example "2.99 " plus that symbol. With no price it is the empty string.
        assertEquals("2.99 " + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault()),
                KioskKitProductController.getInstance().getFormatedPriceForIssue(ctx, kk.getIssue("gundem-002")));
        assertEquals("", KioskKitProductController.getInstance().getFormatedPriceForIssue(ctx, kk.getIssue("gundem-003")));
    }

    @Test
    public void registersForPushAndSubscribes() throws Exception {
        connectAndLoad();
        assertTrue(kk.isPushSupported());
        assertFalse(kk.isSubscribedToNotifications());
        final String[] result = new String[1];
        kk.requestPushSubscribe("123456789", new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                result[0] = "subscribed";
            }

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                result[0] = error.getType().toString();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals("subscribed", result[0]);
        assertTrue(kk.isSubscribedToNotifications());
        // Registering the same sender id again gives the token that was saved under
        // PushRegistrationIdKey. A different sender id gives a different token.
        String token = GoogleCloudMessaging.getInstance(ctx).register("123456789");
        assertEquals(token, ctx.getSharedPreferences(KioskKitController.KIOSKKIT_PREFERENCES, 0).getString("PushRegistrationIdKey", null));
        assertFalse(token.equals(GoogleCloudMessaging.getInstance(ctx).register("987654321")));
    }

    /** Registered by class name; gives the listener that records the received pushes. */
    public static class Creator implements IPushNotificationListenerCreator {
        /**
         * Static, because the creator is registered by class and instantiated elsewhere; the test
         * can only reach what it received through this list.
         */
        static final List<PushData> received = new CopyOnWriteArrayList<PushData>();

        @Override
        public PushNotificationListener createPushNotificationListener(Context context) {
            return new PushNotificationListener() {
                @Override
                public void onPushNotificationReceived(PushData pushData) {
                    received.add(pushData);
                }
            };
        }
    }

    @Test
    public void handsAReceivedPushToTheRegisteredListeners() throws Exception {
        // The push manager has to exist before a listener creator can be added to it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return kk.getPushManager() != null;
            }
        });
        assertTrue(kk.addPushNotificationListenerCreator(Creator.class));
        // a test message of the GCM service, to the receiver of the manifest
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "issue:gundem-001:bihaber-gundem");
        // The manifest's receiver handles the broadcast by starting a service. Robolectric only
        // records started services, so the next lines take that intent and run GoogleIntentService
        // by hand.
        ctx.sendOrderedBroadcast(message, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GoogleIntentService.class, started).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !Creator.received.isEmpty();
            }
        });
        // The message text yields the issue and title ids as additional fields, and the push is
        // marked content-available.
        PushData push = Creator.received.get(0);
        assertEquals("gundem-001", push.getAdditionalFields().get(PushData.KEY_ISSUE_ID));
        assertEquals("bihaber-gundem", push.getAdditionalFields().get(PushData.KEY_TITLE_ID));
        assertTrue(push.isContentAvailable());
    }
}
