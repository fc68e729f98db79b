package com.ralvavan.dp.kioskkit.listener;

/**
 * Told once no push request is in progress anymore.
 */
public interface KioskKitPushNotificationsRequestProgressingListener {
	void onPushNotificationsRequestProgressingCompleted();
}
