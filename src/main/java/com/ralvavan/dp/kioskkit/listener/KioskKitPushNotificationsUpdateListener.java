package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the result of a push location update.
 */
public interface KioskKitPushNotificationsUpdateListener {
	void onPushNotificationsUpdateCompleted();

	void onPushNotificationsUpdateFailed(ConnectionError error);
}
