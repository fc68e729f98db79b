package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the end of a purchase of an issue or a subscription.
 */
public interface KioskKitPurchaseListener {
	void onPurchaseCompleted(String requestId, String productId);

	void onPurchaseFailed(String requestId, ConnectionError error, boolean flag);
}
