package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the result of a push unsubscription.
 */
public interface KioskKitPushNotificationsUnsubscriptionListener {
	void onPushNotificationsUnsubscriptionCompleted();

	void onPushNotificationsUnsubscriptionFailed(ConnectionError error);
}
