package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the kit has finished its initialization.
 */
public interface OnKioskKitInitializedListener {
	void onKioskKitInitialized(boolean initialized);
}
