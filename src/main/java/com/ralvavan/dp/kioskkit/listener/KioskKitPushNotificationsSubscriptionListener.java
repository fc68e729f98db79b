package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the result of a push subscription or channel update.
 */
public interface KioskKitPushNotificationsSubscriptionListener {
	void onPushNotificationsSubscriptionCompleted();

	void onPushNotificationsSubscriptionFailed(ConnectionError error);
}
