package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the result of a reset of the purchases.
 */
public interface OnKioskKitPurchasesResetListener {
	void onPurchasesReset(ConnectionError error);
}
