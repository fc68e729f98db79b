package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

/**
 * Receives the store prices of a set of SKUs.
 */
public interface KioskKitRetrievePriceListener {
	void onPricesRetrieved(List<ItemData> items, ConnectionError error);
}
