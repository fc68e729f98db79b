/*
 * Wraps StoreBilling calls for purchases, restores and prices. Each request method posts a
 * Runnable to a Handler bound to the main looper. So the StoreBilling call and the listener
 * callback both run on the main thread after the request method has returned, even when it was
 * called from that thread. Receipts become PurchaseData or TransactionData stamped with an API
 * version. A purchase goes back to the listener for validation, and when the listener asks, it is
 * finished here with its id and token.
 */
package com.ralvavan.store.inapp;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import standin.billing.StoreBilling;

/**
 * Purchases, restores and prices through the store's billing service. Answers are delivered on the main thread.
 */
public class InAppManager
{
    public enum InAppItemType
    {
        inapp, subs
    }

    public interface InAppBillingPurchaseListener
    {
        /**
         * The store took the payment; the purchase must now be validated.
         * @return true to have it finished here (then {@link #onInAppPurchaseValidated} follows), false when the
         * listener validates it itself
         */
        boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        void onInAppPurchaseValidated(String id, String purchaseToken);

        /**
         * @param code 2 already bought, 3 cancelled by the user, 4 unknown SKU, 5 consumable already bought,
         *             other values a failure ({@link #PURCHASE_NOT_PAID})
         */
        void onInAppPurchaseError(int code, String message, boolean hasInternetConnection);
    }

    public interface InAppBillingRestoreListener
    {
        void onTransactionsRestored(List<TransactionData> transactions);

        void onTransactionsFailed(int code, String message);
    }

    public interface InAppBillingItemDatasListener
    {
        void onItemDataReceived(List<ItemData> items);
    }

    /** Error code of a purchase the store ended without payment. */
    public static final int PURCHASE_NOT_PAID = 1;

    /**
     * Stamped on every PurchaseData and TransactionData built here.
     */
    private static final String API_VERSION = "3";

    private final InAppManagerFactory.InAppStoreProfile _profile;
    private final Handler _handler;

    public InAppManager(InAppManagerFactory.InAppStoreProfile profile) {
        _profile = profile;
        // This main-looper handler delivers every answer and runs every store call on the main
        // thread.
        _handler = new Handler(Looper.getMainLooper());
    }

    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return _profile;
    }

    /**
     * Both capability checks always answer true.
     */
    public boolean isItemDataSupported() {
        return true;
    }

    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    /**
     * @param extraData "issueId" or "subscriptionId", and "titleId": copied into the purchase data
     */
    public void requestPurchase(final String sku, InAppItemType type, final HashMap<String, String> extraData, final InAppBillingPurchaseListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // A null receipt means the store ended the purchase without payment.
                StoreBilling.Receipt receipt = StoreBilling.purchase(sku);
                if (receipt == null) {
                    // Reported with hasInternetConnection set to true and no validation step.
                    listener.onInAppPurchaseError(PURCHASE_NOT_PAID, "The purchase of " + sku + " was not paid.", true);
                    return;
                }
                PurchaseData purchase = new PurchaseData();
                // A key missing from extraData leaves that field null.
                purchase.setIssueId(extraData.get("issueId"));
                purchase.setSubscriptionId(extraData.get("subscriptionId"));
                purchase.setTitleId(extraData.get("titleId"));
                purchase.setReceipJson(receipt.json);
                purchase.setSignature(receipt.signature);
                purchase.setApiVersion(API_VERSION);
                // When the listener returns false, it keeps the purchase and no further callback
                // comes from here.
                if (listener.onRequestShouldBeValidated(purchase)) {
                    // The issue id wins when both are set; with neither, the id passed on is null.
                    String id = purchase.getIssueId() != null ? purchase.getIssueId() : purchase.getSubscriptionId();
                    listener.onInAppPurchaseValidated(id, purchaseToken(receipt.json));
                }
            }
        });
    }

    public void requestRestoreTransactions(final InAppBillingRestoreListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                List<TransactionData> transactions = new ArrayList<TransactionData>();
                // Each receipt becomes one transaction; an empty restore still calls
                // onTransactionsRestored, with an empty list.
                for (StoreBilling.Receipt receipt : StoreBilling.restoreTransactions()) {
                    TransactionData transaction = new TransactionData();
                    transaction.setReceipJson(receipt.json);
                    transaction.setSignature(receipt.signature);
                    transaction.setApiVersion(API_VERSION);
                    transactions.add(transaction);
                }
                listener.onTransactionsRestored(transactions);
            }
        });
    }

    /**
     * Only the SKUs the store has a price for are answered.
     */
    public void requestItemData(final Set<String> skus, final InAppBillingItemDatasListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                List<ItemData> items = new ArrayList<ItemData>();
                // A SKU without a price is left out, so the list can be shorter than the set or
                // empty. Its order follows the set's iteration.
                for (String sku : skus) {
                    String price = StoreBilling.getPrice(sku);
                    if (price != null)
                        items.add(new ItemData(sku, price));
                }
                listener.onItemDataReceived(items);
            }
        });
    }

    private static String purchaseToken(String receiptJson) {
        try {
            // optString gives an empty string when the receipt has no purchaseToken field, and
            // unparsable JSON also yields an empty string.
            return new JSONObject(receiptJson).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }
}
