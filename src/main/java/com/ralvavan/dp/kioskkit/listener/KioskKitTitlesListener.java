package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told when the titles stored by the kit have been updated.
 */
public interface KioskKitTitlesListener {
	void onTitlesUpdated(KioskKitController controller);
}
