package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the user subscriptions stored by the kit have changed.
 */
public interface KioskKitSubscriptionsListener {
	void onSubscriptionsUpdated();
}
