package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told of the results of the account requests of the {@link KioskKitController}.
 */
public interface KioskKitConnectionListener {
	void onAccountCreated(KioskKitController controller, ConnectionError error);

	void onAccountFounded(KioskKitController controller, boolean found);

	void onAccountLinked(KioskKitController controller, String login, ConnectionError error);

	void onAccountUnlinked(KioskKitController controller, ConnectionError error);
}
